/*
 * Hosts three swipeable fragment tabs (post an entrust, my entrusts, all entrusts) under a row of
 * radio buttons with a sliding indicator. onCreate reads the starting tab and an optional related
 * question from the extras, caching that question in preferences for the current user or restoring
 * it when the same user returns. findViewById, initView and setListener must run in that order,
 * because initView sizes and builds views that findViewById looks up. A tab change goes through
 * moveTab, which animates the indicator, scrolls the strip and sets the pager page. Swiping the
 * pager clicks the matching radio button. A broadcast receiver and the RefreshListener callbacks
 * switch tabs, reload the list and update the title counts.
 */
package com.sydara.dgwq.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.controls.SyncHorizontalScrollView;
import com.sydara.dgwq.fragment.AddEntrust;
import com.sydara.dgwq.fragment.AllEntrustList;
import com.sydara.dgwq.fragment.MyEntrustList;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

public class EntrustMain extends FragmentActivity implements RefreshListener  {
	
	public static final String ARGUMENTS_NAME = "arg";
	
	/**
	 * The tab index doubles as RadioButton id and pager position, and the array length sets the
	 * pager's page count.
	 */
	public static String[] tabTitle = new String[] { "委托律师", "我的委托", "全部委托" };
	/**
	 * Static references to the live fragments, set by the adapter and read by the receiver,
	 * onPostQuestion and onDestroy.
	 */
	private static AddEntrust mPostEntrust = null;
	private static MyEntrustList mMyEntrustList = null;
	private static AllEntrustList mAllEntrustList = null;

	private RelativeLayout rl_nav;
	private SyncHorizontalScrollView mHsv;
	private RadioGroup rg_nav_content;
	private ImageView iv_nav_indicator;
	// 左右滚动导航按钮
	private ImageView iv_nav_left, iv_nav_right;

	/**
	 * Start x of the next indicator animation; set to the chosen button's left edge after each
	 * move.
	 */
	private int currentIndicatorLeft = 0;

	private ViewPager mViewPager;
	private TabFragmentPagerAdapter mAdapter;
	private MyApp appState;
	private SharedPreferences sharePre;
	private Intent intent;
	private TextView tvLawyer;
	private LinearLayout llLawyer;
	private Bundle bundle;
	/**
	 * Tab选中项
	 */
	private int mCurrentSelected = 0;

	private int mQuestionPNo = 0;
	private String mQuestionTitle = "";

	// 单项宽度
	private int indicatorWidth;

	private LayoutInflater mInflater;

	private DataReceiver dataReceiver;
	private Button back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.entrust_main);
		appState = (MyApp) getApplicationContext();
		sharePre = getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		TraceSystem.addTrace(this, "");
		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			mCurrentSelected = bundle.getInt("index");
			mQuestionPNo = bundle.getInt("questionPNo");
			mQuestionTitle = bundle.getString("questionTitle");
			if (mQuestionTitle == null) {
				mQuestionTitle = "";
			}
			// A related question from the intent is cached at once, so a later launch without
			// extras can restore it.
			if (mQuestionPNo > 0) {
				saveEntrustCache(mQuestionPNo, mQuestionTitle);
			}
		}
		// The cache is reused only when it belongs to the logged-in user: cached for user 5 and
		// opened by user 7, it is reset to -1 and "".
		if (mQuestionPNo < 1) {
			int userPNo = appState.getPNo();
			if (userPNo > 0
					&& userPNo == sharePre.getInt("Entrust_UserPNo", 0)) {
				mQuestionPNo = sharePre.getInt("Entrust_Relation_QuestionPNo",
						0);
				mQuestionTitle = sharePre.getString(
						"Entrust_Relation_QuestionTitle", "");
			} else {
				saveEntrustCache(-1, "");
			}
		}
		// Registered here and unregistered in onDestroy; the action switches to the "my entrusts"
		// tab and reloads it.
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BroadcastAction_RefreshEntrustList0");
		registerReceiver(dataReceiver, filter);
		tvLawyer = (TextView) findViewById(R.id.tvLawyer);
		back = (Button) findViewById(R.id.back);
		llLawyer = (LinearLayout)findViewById(R.id.llLawyer);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EntrustMain.this.finish();
				EntrustMain.this.overridePendingTransition(0, R.anim.left2right);
			}
		});
		llLawyer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(EntrustMain.this, LawyerList.class);
						startActivity(intent);
						EntrustMain.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					}
				});

		findViewById();

		initView();

		setListener();

	}
	/**
	 * The user's PNo is stored next to the question so onCreate can check who the cache belongs
	 * to; commit writes synchronously.
	 */
	private void saveEntrustCache(int relationQuestionPNo,
			String relationQuestionTitle) {
		SharedPreferences sharedata = getSharedPreferences("WorkerRight",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putInt("Entrust_UserPNo", appState.getPNo());
		editor.putInt("Entrust_Relation_QuestionPNo", relationQuestionPNo);
		editor.putString("Entrust_Relation_QuestionTitle",
				relationQuestionTitle);
		editor.commit();
	}

	private void setListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Guards against a page position with no button yet; clicking the button routes
				// the change through the radio group listener.
				if (rg_nav_content != null
						&& rg_nav_content.getChildCount() > position) {
					((RadioButton) rg_nav_content.getChildAt(position))
							.performClick();
					Util.hideSoftInput(EntrustMain.this);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		rg_nav_content.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				moveTab(checkedId);
			}
		});
	}

	/**
	 * checkedId is the child index because initNavigationHSV sets each button's id to its index.
	 */
	private void moveTab(int checkedId) {
		if (rg_nav_content.getChildAt(checkedId) != null) {
			Util.hideSoftInput(EntrustMain.this);
			
			int nToX=((RadioButton) rg_nav_content.getChildAt(checkedId)).getLeft();
			// Before layout getLeft returns 0, so the position is computed instead: on a
			// 1080-pixel screen tab 2 moves to 360*2 = 720.
			if(nToX<1)
			{
				nToX=indicatorWidth*checkedId;
			}
			TranslateAnimation animation = new TranslateAnimation(

			currentIndicatorLeft,

			nToX,

			0f, 0f);

			animation.setInterpolator(new LinearInterpolator());

			animation.setDuration(100);

			animation.setFillAfter(true);

			iv_nav_indicator.startAnimation(animation);
			
			mViewPager.setCurrentItem(checkedId);

			currentIndicatorLeft = ((RadioButton) rg_nav_content
					.getChildAt(checkedId)).getLeft();

			// Tabs 0 and 1 scroll to a negative x, which the scroll view clamps to 0; tab 2
			// scrolls by its left edge minus tab 1's, one tab width, e.g. 720-360 = 360.
			mHsv.smoothScrollTo(
					(checkedId > 1 ? ((RadioButton) rg_nav_content
							.getChildAt(checkedId)).getLeft() : 0)
							- ((RadioButton) rg_nav_content.getChildAt(1))
									.getLeft(), 0);
		}
	}

	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Each tab gets a third of the screen width, e.g. 1080 → 360, matching the three titles.
		indicatorWidth = dm.widthPixels / 3;

		// 初始化ImageView

		ViewGroup.LayoutParams cursor_Params = iv_nav_indicator
				.getLayoutParams();

		cursor_Params.width = indicatorWidth;// 根据页卡的数量动态设置水平线的宽度

		iv_nav_indicator.setLayoutParams(cursor_Params);

		mHsv.setSomeParam(rl_nav, iv_nav_left, iv_nav_right, this);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A limit of 2 keeps all three pages alive, so the static fragment references keep
		// pointing at live fragments.
		mViewPager.setOffscreenPageLimit(2);

		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());

		mViewPager.setAdapter(mAdapter);

		initNavigationHSV();
	}

	/**
	 * Rebuilds the buttons from tabTitle, checks the starting one, then calls moveTab to place the
	 * indicator and pager on it.
	 */
	private void initNavigationHSV() {
		rg_nav_content.removeAllViews();
		for (int i = 0; i < tabTitle.length; i++) {
			RadioButton rb = (RadioButton) mInflater.inflate(
					R.layout.nav_radiogroup_item, null);
			rb.setId(i);
			rb.setText(tabTitle[i]);
			rb.setLayoutParams(new ViewGroup.LayoutParams(indicatorWidth,
					ViewGroup.LayoutParams.MATCH_PARENT));
			if (mCurrentSelected == i) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}
			rg_nav_content.addView(rb);
		}
		moveTab(mCurrentSelected);
	}

	public void RrfreshMyQuestionCount() {

	}

	private void findViewById() {
		rl_nav = (RelativeLayout) findViewById(R.id.rl_nav);
		mHsv = (SyncHorizontalScrollView) findViewById(R.id.mHsv);
		rg_nav_content = (RadioGroup) findViewById(R.id.rg_nav_content);
		iv_nav_indicator = (ImageView) findViewById(R.id.iv_nav_indicator);
		iv_nav_left = (ImageView) findViewById(R.id.iv_nav_left);
		iv_nav_right = (ImageView) findViewById(R.id.iv_nav_right);
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
	}

	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Called only when the fragment manager has no fragment for the position yet.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment ft = null;
			switch (position) {
			case 0:
				mPostEntrust = new AddEntrust();
				ft = mPostEntrust;
				break;
			case 1:
				mMyEntrustList = new MyEntrustList();
				ft = mMyEntrustList;
				break;
			case 2:
				mAllEntrustList = new AllEntrustList();
				ft = mAllEntrustList;
				break;
			}
			return ft;
		}

		@Override
		public int getCount() {
			return tabTitle.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// When fragments are restored, the superclass returns the existing instance without
			// calling getItem, so the static fields are refreshed here.
			Object obj = super.instantiateItem(container, position);
			switch (position) {
			case 0:
				mPostEntrust = (AddEntrust) obj;
				break;
			case 1:
				mMyEntrustList = (MyEntrustList) obj;
				break;
			case 2:
				mAllEntrustList = (AllEntrustList) obj;
				break;
			}
			return obj;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			EntrustMain.this.finish();
			EntrustMain.this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMyQuestionChange(int count) {
		setTitleCount(1, count);
	}
	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only acts once the "my entrusts" fragment exists; it jumps to that tab and reloads
			// it on a background thread.
			if (mMyEntrustList != null) {
				
				mCurrentSelected = 1;
				moveTab(mCurrentSelected);
				mMyEntrustList.reLoadInThread();
			}
		}

	}

	@Override
	public void onPostQuestion(String title, String content) {
		// After a question is posted, the view switches to "my entrusts" and reloads that list on
		// the calling thread.
		moveTab(1);
		if (mMyEntrustList != null) {
			mMyEntrustList.reLoad();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the post fragment to save its draft before the receiver is unregistered.
		if (mPostEntrust != null) {
			mPostEntrust.saveEntrustCache();
		}
		unregisterReceiver(dataReceiver);
	}

	@Override
	public void onAllQuestionChange(int count) {
		setTitleCount(2, count);
	}

	/**
	 * Counts of 100 or more are capped, e.g. 150 shows "99+" after the tab's title.
	 */
	private void setTitleCount(int index, int count) {
		RadioButton rb = (RadioButton) rg_nav_content.getChildAt(index);
		String strCount = "";
		if (count < 100) {
			strCount = String.valueOf(count);
		} else {
			strCount = "99+";
		}
		rb.setText(tabTitle[index] + "(" + strCount + ")");
	}

}
