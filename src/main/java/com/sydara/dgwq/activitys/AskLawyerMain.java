/*
 * Hosts a three-page ViewPager of question fragments (a post form, the user's own questions and
 * all questions) under a row of radio buttons that act as tabs, with a sliding indicator image
 * beneath them. onCreate reads the starting tab, the question type and a question to edit from the
 * intent extras, registers a broadcast receiver, looks up the views, builds the tabs and adapter,
 * and then selects the starting tab. Tab checks and page swipes drive each other: a checked radio
 * button calls moveTab, which animates the indicator and sets the page, and a newly selected page
 * clicks its own radio button. The fragments call back through the RefreshListener methods to
 * switch tabs and show counts.
 */
package com.sydara.dgwq.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydara.dgwq.LawyerService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.controls.SyncHorizontalScrollView;
import com.sydara.dgwq.fragment.AddQuestion;
import com.sydara.dgwq.fragment.AllQuestionList;
import com.sydara.dgwq.fragment.MyQuestionList;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

public class AskLawyerMain extends FragmentActivity implements RefreshListener {
	/**
	 * X offset where the next indicator animation starts. After each move it is set to the left
	 * edge of the chosen button, so each slide begins where the last one ended, because
	 * setFillAfter keeps the image drawn there.
	 */
	private int currentIndicatorLeft = 0;
	/**
	 * Starting tab index, taken from the "index" extra and 0 without extras. initNavigationHSV
	 * checks that button and moves to it.
	 */
	private int mCurrentSelected;
	/**
	 * From the "typeID" extra. A value of 1 changes the title text, it is handed to the post form
	 * in getItem, and setSubTitle appends a suffix when it is 100 or more.
	 */
	private int mQuestionTypeID;
	private String mQuestionTypeName;
	/**
	 * From the "id" extra, where 0 means no question to edit. It is passed to page 0 as its "PNo"
	 * argument.
	 */
	private int mEditQuestionPNo;
	/**
	 * One third of the screen width in pixels. It is the width of each tab button and of the
	 * indicator, and the fallback x offset in moveTab.
	 */
	private int indicatorWidth;
	private TextView tvSubTitle;
	private LinearLayout llSubTitle;
	private Button back;
	private Intent intent;
	private LinearLayout llSearch;
	private LinearLayout llLawyer;
	private Bundle bundle;
	private MyApp appState;
	private TextView tvLawyer;
	private TextView tvTitle;
	private TextView tvLawyerService;
	private SyncHorizontalScrollView mHsv;
	private RadioGroup rg_nav_content;
	private ImageView iv_nav_indicator;
	private ImageView iv_nav_left;
	private ImageView iv_nav_right;
	private ViewPager mViewPager;
	private TabFragmentPagerAdapter mAdapter;
	private LayoutInflater mInflater;
	private RelativeLayout rl_nav;
	public final static String ARGUMENTS_NAME = "arg";
	/**
	 * Array order matches the pager positions and the radio button ids 0 to 2. getCount returns
	 * its length, and the count callbacks rewrite the texts of entries 1 and 2.
	 */
	public static String[] tabTitle = new String[] { "提问", "我的问题", "全部问题" };
	/**
	 * The fragment references are static and are replaced each time the adapter builds or restores
	 * a page, so they point at the fragment of each kind that the pager shows and may be null
	 * before the pager has built that page.
	 */
	private static AddQuestion mPostQuestion = null;
	private static MyQuestionList mMyQuestionList = null;
	private static AllQuestionList mAllQuestionList = null;
	private final int RC_Ask = 2;
	/**
	 * These defaults stay in place when the intent carries no extras.
	 */
	public AskLawyerMain() {
		mCurrentSelected=0;
		mQuestionTypeID=0;
		mQuestionTypeName="";
		mEditQuestionPNo=0;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ask_lawyer_main);
		// The cast requires the application object to be a MyApp.
		appState = (MyApp) getApplicationContext();
		TraceSystem.addTrace(this,"");
		tvTitle = (TextView) findViewById(R.id.test1);
		intent = this.getIntent();
		bundle = intent.getExtras();
		// Bundle.getInt gives 0 for a missing key, so absent numeric extras keep the defaults.
		// getString gives null, which is replaced by an empty string next.
		if (bundle != null) {
			mCurrentSelected = bundle.getInt("index");
			mEditQuestionPNo = bundle.getInt("id");
			mQuestionTypeID = bundle.getInt("typeID");
			mQuestionTypeName = bundle.getString("typeName");
			if (mQuestionTypeName == null)
				mQuestionTypeName = "";
			if (mQuestionTypeID == 1) {
				tvTitle.setText(getText(R.string.nszgh_gsts_gszx));
			}
		}
		/**
		 * 注册接收广播方法
		 */
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BroadcastAction_RefreshQuestionList0");
		// Registered here and unregistered in onDestroy. A broadcast may arrive before the pager
		// has built its fragments, which is why onReceive null-checks them.
		registerReceiver(dataReceiver, filter);

		tvLawyerService = (TextView) findViewById(R.id.tvLawyerService);
		tvLawyer = (TextView) findViewById(R.id.tvLawyer);
		tvSubTitle = (TextView) findViewById(R.id.tvSubTitle);
		back = (Button) findViewById(R.id.back);
		llLawyer = (LinearLayout) findViewById(R.id.llLawyer);
		llSubTitle = (LinearLayout) findViewById(R.id.llSubTitle);
		// The empty listener still makes the subtitle bar clickable.
		llSubTitle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AskLawyerMain.this.finish();
				// Sets the closing animation right after finish: no enter animation and left2right
				// for the leaving screen.
				overridePendingTransition(0,R.anim.left2right);
			}
		});
		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		llSearch.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(AskLawyerMain.this,
						QuestionSearch.class);
				AskLawyerMain.this.startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);

			}
		});
		tvLawyerService.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(AskLawyerMain.this,
						LawyerService.class);
				AskLawyerMain.this.startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);

			}
		});
		llLawyer.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(AskLawyerMain.this,
						LawyerList.class);
				AskLawyerMain.this.startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);

			}
		});
		// Order matters here. The view fields must be set before initView, which sizes the
		// indicator and calls moveTab, and before setListener. Because the listeners attach after
		// the tabs are built, the initial check fires no callback, and initNavigationHSV moves to
		// the tab directly.
		findViewById();
		initView();
		setListener();
		// The pager builds its pages only at its first layout, so the question to edit goes to
		// page 0 as its "PNo" argument (see getItem), which the form loads when it is created.
		if (mEditQuestionPNo > 0) {
			moveTab(0);
		}

	}

	/**
	 * Builds "(name)" and inserts "/公" before the closing bracket when the type id is 100 or more.
	 * For example, name "A" with id 120 gives "(A/公)". A blank name hides the bar.
	 */
	private void setSubTitle() {
		String sub = mQuestionTypeName;
		if (mQuestionTypeName.trim().length() > 0) {
			sub = "(" + mQuestionTypeName;
			sub += (mQuestionTypeID >= 100) ? "/公" : "";
			sub += ")";
			llSubTitle.setVisibility(View.VISIBLE);
		} else {
			llSubTitle.setVisibility(View.GONE);
		}
		tvSubTitle.setText(sub);

	}

	private void setListener() {
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Clicking an unchecked radio button checks it, which fires onCheckedChanged and
				// then moveTab for the same index. The child-count guard keeps the position in
				// range. Only page 2 refreshes its list when selected.
				if(rg_nav_content != null&&rg_nav_content.getChildCount()>position) {
					((RadioButton)rg_nav_content.getChildAt(position)).performClick();
					Util.hideSoftInput(AskLawyerMain.this);
					if(position==0){

					}else if(position==1){

					}else if(position==2){
						if(mAllQuestionList!=null){
							mAllQuestionList.RefreshList();
						}
					}

				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		rg_nav_content.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// initNavigationHSV set each button's id to its index, so checkedId doubles as the
				// page position.
				moveTab(checkedId);

			}
		});
	}

	private void moveTab(int checkedId) {
		// Indices with no matching button are ignored.
		if(rg_nav_content.getChildAt(checkedId)!=null){
			Util.hideSoftInput(AskLawyerMain.this);
			int nToX=((RadioButton)rg_nav_content.getChildAt(checkedId)).getLeft();
			// getLeft is 0 before layout, and also for the first button, so the offset then falls
			// back to index times indicator width. For example, index 2 with a width of 360 gives
			// 720.
			if(nToX<1)
				nToX=indicatorWidth*checkedId;
			TranslateAnimation animation = new TranslateAnimation(
					currentIndicatorLeft, nToX, 0f, 0f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(100);
			animation.setFillAfter(true);
			iv_nav_indicator.startAnimation(animation);
			mViewPager.setCurrentItem(checkedId);
			currentIndicatorLeft = ((RadioButton) rg_nav_content
					.getChildAt(checkedId)).getLeft();
			// The horizontal scroll target is the chosen button's left edge minus the third
			// button's left edge for index 2. For lower indices it is 0 minus that edge.
			mHsv.smoothScrollTo(((checkedId > 1) ? ((RadioButton) rg_nav_content
					.getChildAt(checkedId)).getLeft() : 0)
					- ((RadioButton) rg_nav_content.getChildAt(2)).getLeft(), 0);
		}
		
	}

	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Integer division, so a 1080-pixel-wide screen gives 360.
		indicatorWidth = dm.widthPixels / 3;
		LayoutParams cursor_Params = iv_nav_indicator.getLayoutParams();
		cursor_Params.width = indicatorWidth;
		iv_nav_indicator.setLayoutParams(cursor_Params);
		mHsv.setSomeParam(rl_nav, iv_nav_left, iv_nav_right, this);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With three pages and a limit of 2, every other page lies within range of the current
		// one, so all three fragments are built. The static references then reach list pages that
		// are not showing.
		mViewPager.setOffscreenPageLimit(2);

		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		initNavigationHSV();
	}

	private void initNavigationHSV() {
		// Clearing first means the tab row never holds duplicate buttons if this is run again.
		rg_nav_content.removeAllViews();
		for (int i = 0; i < tabTitle.length; i++) {
			// Inflated without a parent, so the layout params are set explicitly before the button
			// is added.
			RadioButton rb = (RadioButton) mInflater.inflate(
					R.layout.nav_radiogroup_item, null);
			rb.setId(i);
			rb.setText(tabTitle[i]);
			rb.setLayoutParams(new LayoutParams(indicatorWidth,
					LayoutParams.MATCH_PARENT));
			if (mCurrentSelected == i) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}
			rg_nav_content.addView(rb);
		}
		moveTab(mCurrentSelected);
	}
	
    public void RrfreshMyQuestionCount(){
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key is acted on. It saves the form's cache if the
		// form exists, then finishes with the closing animation.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (mPostQuestion != null)
				mPostQuestion.saveQuestionCache();
			finish();
			overridePendingTransition(0,R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Passes the activity restart on to the post form when it exists.
		if (mPostQuestion != null) {
			mPostQuestion.onRestart();
		}

	}

	@Override
	public void onPostQuestion(String contactPhone, String question) {
		// After a question is posted, shows the own-questions tab and reloads it. The phone and
		// question arguments are not read here.
		moveTab(1);
		if (mMyQuestionList != null)
			mMyQuestionList.reLoad();

	}

	@Override
	public void onMyQuestionChange(int count) {

		RadioButton rb = (RadioButton) rg_nav_content.getChildAt(1);
		// Counts under 100 are shown as is and larger ones as "99+". For example, 42 gives "(42)"
		// and 150 gives "(99+)". The raw count is stored in appState.
		String sCount = count < 100 ? String.valueOf(count) : "99+";
		rb.setText(tabTitle[1] + "(" + sCount + ")");
		appState.setQuestionCount(count);
	}
	private DataReceiver dataReceiver;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call made in onCreate.
		unregisterReceiver(dataReceiver);
	}

	// 接收刷新广播
	private class DataReceiver extends BroadcastReceiver {
		/**
		 * Runs for the one action in the filter. It moves to the own-questions tab and reloads it
		 * only if that fragment exists, and refreshes the all-questions list independently.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新问题
			if (mMyQuestionList != null) {
				mCurrentSelected = 1;
				moveTab(mCurrentSelected);
				mMyQuestionList.reLoadInThread();
			}
			if (mAllQuestionList != null) {
				mAllQuestionList.RefreshList();
			}

		}

	}

	/**
	 * getItem creates a page only when the FragmentManager has none for that position.
	 * instantiateItem records whichever instance it returns, new or restored, in the static
	 * references.
	 */
	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment ft = null;
			switch (position) {
			case 0:
				// This is called only when the FragmentManager has no fragment for this position
				// yet. The new instance replaces the static reference, and the type id and the
				// question to edit are passed before the page is shown.
				mPostQuestion = new AddQuestion();
				mPostQuestion.setQuestionTypeID(mQuestionTypeID);
				Bundle args = new Bundle();
				args.putInt("PNo", mEditQuestionPNo);
				mPostQuestion.setArguments(args);
				ft = mPostQuestion;
				break;
			case 1:
				mMyQuestionList = new MyQuestionList();
				ft = mMyQuestionList;
				break;
			// Position 2, and any other position, gets the all-questions list.
			default:
				mAllQuestionList = new AllQuestionList();
				ft = mAllQuestionList;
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
			// The super call may reattach an existing fragment without calling getItem, so the
			// references are refreshed here on every call.
			Object obj = super.instantiateItem(container, position);
			switch (position) {
			case 0:
				mPostQuestion = (AddQuestion) obj;
				break;
			case 1:
				mMyQuestionList = (MyQuestionList) obj;
				break;
			default:
				mAllQuestionList = (AllQuestionList) obj;
				break;
			}
			return obj;
		}
	}


	@Override
	public void onAllQuestionChange(int count) {

		// Uses the same count format as onMyQuestionChange for the third tab, but the count is not
		// stored in appState.
		RadioButton rb = (RadioButton) rg_nav_content.getChildAt(2);
		String sCount = count < 100 ? String.valueOf(count) : "99+";
		rb.setText(tabTitle[2] + "(" + sCount + ")");
	}

}
