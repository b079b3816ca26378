/*
 * Hosts a two-page injury-visit screen: a ViewPager whose page 0 is an AddInjuryVisit form and
 * page 1 an InjuryVisitList, under a row of radio buttons with a sliding underline. Paging and tab
 * taps stay in step both ways: a page change clicks the matching button, and a checked button runs
 * moveTab, which animates the underline, sets the pager page and scrolls the row. The pager
 * adapter keeps the current fragments in fields so the refresh broadcast, the date callback and
 * onPostQuestion can reach them. onCreate finds views, then builds the pager and tabs, then adds
 * listeners; its receiver is removed in onDestroy.
 */
package com.sydara.dgwq.nszgh;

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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.LawyerList;
import com.sydara.dgwq.controls.SyncHorizontalScrollView;
import com.sydara.dgwq.listener.SelectDateTimeListener;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

public class InjuryVisitMain extends FragmentActivity implements
		RefreshListener,SelectDateTimeListener {

	/**
	 * Fragment标题
	 */
	public static String[] tabTitle = new String[] { "\u7533\u8bf7\u5de5\u4f24\u63a2\u89c6", "\u6211\u7684\u63a2\u89c6\u7533\u8bf7" };
	/**
	 * ViewPager 适配器
	 */
	private TabFragmentPagerAdapter mAdapter;

	/**
	 * 用来放置Navigator的容器
	 */
	private RelativeLayout rl_nav;
	/**
	 * 导航滚动容器
	 */
	private SyncHorizontalScrollView mHsv;
	/**
	 * Holds one RadioButton per title, each with an id equal to its index, so a checked id doubles
	 * as a page index and a child index.
	 */
	private RadioGroup rg_nav_content;
	// 导航Left提示
	private ImageView iv_nav_left;
	// 导航right提示
	private ImageView iv_nav_right;
	// 下划线
	private ImageView iv_nav_indicator;
	// 标题宽度
	private int indicatorWidth;
	// 当前Indicator距离页面左侧距离
	private int currentIndicatorLeft = 0;
	private LayoutInflater mInflater;
	private ViewPager mViewPager;
	private SharedPreferences sharePre;
	public static final String ARGUMENTS_NAME = "arg";
	//上下文状态
	private MyApp appState;
	private LinearLayout llLawyer;
	private TextView tvLawyer;
	private Button back;
	//传入的参数
	private Intent intent;
	private Bundle bundle;
	//设置进入默认是第几个item
	private int mCurrentSelected=0;
	private int mQuestionPNo=0;
	private String mQuestionTitle="";
	//数据更新接收器
	private DataReceiver dataReceiver;
	/**
	 * Set when the adapter creates or restores a page, and stay null until then.
	 */
	private AddInjuryVisit mAddInjuryVisit= null;
	private InjuryVisitList mInjuryVisitList=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nszgh_injuryvisit_main);

		appState=(MyApp) getApplicationContext();
		sharePre = getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		TraceSystem.addTrace(this, "");
		//传入参数
		intent=getIntent();
		bundle=intent.getExtras();
		// Without extras the first tab is shown, and with extras but no index key getInt also
		// yields 0.
		if(bundle!=null){
			mCurrentSelected=bundle.getInt("index");
		}
		dataReceiver=new DataReceiver();
		IntentFilter	dataFilter=new IntentFilter();
		// A broadcast with this action switches to the list tab and reloads it once the list
		// fragment exists (see DataReceiver).
		dataFilter.addAction("BroadcastAction_RefreshInjuryVisitList0");
		registerReceiver(dataReceiver, dataFilter);
		tvLawyer=(TextView) findViewById(R.id.tvLawyer);

		back=(Button) findViewById(R.id.back);
		llLawyer=(LinearLayout) findViewById(R.id.llLawyer);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		llLawyer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(InjuryVisitMain.this,LawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});

		// Order matters: initView reads the indicator and scroll view found here, and setListener
		// runs last, so checking a button while the tabs are built does not fire moveTab, which
		// initNavigationHSV therefore calls itself.
		findViewById();
		initView();
		setListener();

	}
    /**
     * 保存委托问题信息到缓存中
     * @param relationQuestionPNo
     * @param relationQuestionTitle
     */
    private void saveEntrustCache(int relationQuestionPNo,String relationQuestionTitle){
    	// Writes the current user's number and the related question number and title to the same
    	// preferences file opened in onCreate; commit writes them synchronously before returning.
    	SharedPreferences.Editor sharedata= getSharedPreferences("WorkerRight", Context.MODE_PRIVATE).edit();
		sharedata.putInt("Entrust_UserPNo", appState.getPNo());
		sharedata.putInt("Entrust_Relation_QuestionPNo", relationQuestionPNo);
		sharedata.putString("Entrust_Relation_QuestionTitle", relationQuestionTitle);
		sharedata.commit();
    }
	private void setListener() {
		// 导航切换动画效果
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			// Clicking the button checks it, which fires moveTab with the same index, and moveTab
			// then sets the pager to the page already shown. The child count check skips pages
			// that have no button.
			public void onPageSelected(int position) {
				if (rg_nav_content != null
						&& rg_nav_content.getChildCount() > position) {
					((RadioButton) rg_nav_content.getChildAt(position))
							.performClick();
					Util.hideSoftInput(InjuryVisitMain.this);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		rg_nav_content
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						moveTab(checkedId);
					}
				});
	}

	/**
	 * 标题移动到指定位置并切换标签
	 * 
	 * 
	 * @param checkedId
	 */
	private void moveTab(int checkedId) {

		// An index with no button, such as an index extra of 2 with two titles, leaves the
		// underline, pager and row unchanged.
		if (rg_nav_content.getChildAt(checkedId) == null) {
			return;
		}

		Util.hideSoftInput(InjuryVisitMain.this);//关闭输入法
		int nToX = ((RadioButton) rg_nav_content.getChildAt(checkedId))
				.getLeft();

		// 切换时RadioButton自动计算大小，有可能到indicatorWidth * index这个值时没有更新，所以添加判断
		if (nToX < 1) {
			// Example: on a 1080 px wide screen before layout, tab 1 reports left 0, so the target
			// becomes 540 * 1 = 540; for tab 0 the result is 0 either way.
			nToX = indicatorWidth * checkedId;
		}

		TranslateAnimation animation = new TranslateAnimation(
				currentIndicatorLeft, nToX, 0f, 0f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(100);
		// Keeps the underline drawn at the end position, since a translate animation does not move
		// the view's layout; the next animation starts from currentIndicatorLeft, which is updated
		// below.
		animation.setFillAfter(true);
		// 执行位移动画
		iv_nav_indicator.startAnimation(animation);
		// ViewPager移动到对应位置
		mViewPager.setCurrentItem(checkedId);
		// 记录当前 下标的距最左侧的 距离
		currentIndicatorLeft = ((RadioButton) rg_nav_content
				.getChildAt(checkedId)).getLeft();

		// With two titles checkedId is 0 or 1, so the target is 0 minus tab 1's left edge, for
		// example -540 with 540 px tabs.
		mHsv.smoothScrollTo(
				(checkedId > 1 ? ((RadioButton) rg_nav_content
						.getChildAt(checkedId)).getLeft() : 0)
						- ((RadioButton) rg_nav_content.getChildAt(1)).getLeft(),
				0);
		

	}

	/***
	 * 数据初始化
	 */
	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each of the two tabs, and the underline, gets half the screen width, for example 360 px
		// on a 720 px wide screen.
		indicatorWidth = dm.widthPixels / 2;
		LayoutParams cursor_Params = iv_nav_indicator.getLayoutParams();
		cursor_Params.width = indicatorWidth;// 初始化滑动下标的宽
		iv_nav_indicator.setLayoutParams(cursor_Params);

		mHsv.setSomeParam(rl_nav, iv_nav_left, iv_nav_right, this);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A limit of 2 with only two pages keeps both fragments instantiated while paging, so the
		// stored fragment fields keep pointing at the pager's instances.
		mViewPager.setOffscreenPageLimit(2);
		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		initNavigationHSV();
	}

	/***
	 * 初始化导航栏
	 */
	private void initNavigationHSV() {
		rg_nav_content.removeAllViews();
		for (int i = 0; i < tabTitle.length; i++) {
			RadioButton rb = (RadioButton) mInflater.inflate(
					R.layout.nav_radiogroup_item, null);
			// The id is the index, so the checked id passed to moveTab selects both this child and
			// the matching page.
			rb.setId(i);
			rb.setText(tabTitle[i]);
			rb.setLayoutParams(new LayoutParams(indicatorWidth, LayoutParams.MATCH_PARENT));
			if (mCurrentSelected==i) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}
			rg_nav_content.addView(rb);
		}
		// Moves the underline and pager to the start tab, since the radio listener is not yet set
		// while the buttons are checked above.
		moveTab(mCurrentSelected);
	}

	public void RrfreshMyQuestionCount() {
	}

	/**
	 * ADAPTER
	 * 
	 * 
	 */
	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// Stays null for any position other than 0 or 1; getCount keeps the pager from asking
			// for one.
			Fragment ft =null;
			 switch (arg0) {
			case 0:
				 // Assigning the field here is how other callbacks reach the live fragment.
				 // It is reassigned whenever the adapter creates a new instance.
				 mAddInjuryVisit=new AddInjuryVisit();
				 ft=mAddInjuryVisit;
				 break;
			        case 1:
			        	mInjuryVisitList=new InjuryVisitList();
			        	ft = mInjuryVisitList;
			        	break;
			        default:
			            break;
			        }

			return ft;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated, FragmentPagerAdapter returns fragments restored by
			// the FragmentManager without calling getItem, so the fields are refreshed here too.
			Object item = super.instantiateItem(container, position);
			if (item instanceof AddInjuryVisit) {
				mAddInjuryVisit = (AddInjuryVisit) item;
			} else if (item instanceof InjuryVisitList) {
				mInjuryVisitList = (InjuryVisitList) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			// One page per title, so a new title also needs a case in getItem, or its page is
			// null.
			return tabTitle.length;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first press of Back finishes with the slide-out animation, and the event is still
		// passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 控件定义方法 Description
	 */
	private void findViewById() {
		this.rl_nav = (RelativeLayout) findViewById(R.id.rl_nav);
		this.mHsv = (SyncHorizontalScrollView) findViewById(R.id.mHsv);
		this.rg_nav_content = (RadioGroup) findViewById(R.id.rg_nav_content);
		this.iv_nav_indicator = (ImageView) findViewById(R.id.iv_nav_indicator);
		this.iv_nav_left = (ImageView) findViewById(R.id.iv_nav_left);
		this.iv_nav_right = (ImageView) findViewById(R.id.iv_nav_right);
		this.mViewPager = (ViewPager) findViewById(R.id.mViewPager);
	}



	@Override
	public void onMyQuestionChange(int count){
		// Both count callbacks relabel position 1, the list tab, while position 0 keeps its plain
		// title.
		setTitleCount(1, count);
	}
	@Override
	public void onAllQuestionChange(int count){
		setTitleCount(1, count);
	}
	private void setTitleCount(int position,int count){
		RadioButton rb=(RadioButton) rg_nav_content.getChildAt(position);
		// Counts up to 99 show as numbers and larger ones as 99+: 42 gives the title followed by
		// (42), and 150 gives (99+).
		String s=count<100?String.valueOf(count):"99+";
		rb.setText(tabTitle[position]+"("+s+")");
	}

	@Override
	public void onPostQuestion(String title,String content) {
		//跳转到第二个标签页
		moveTab(1);
		if (mInjuryVisitList!=null) {
			mInjuryVisitList.RefreshList();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the form cache before the receiver is removed. The fragment may already be torn
		// down, but the field still points to it.
		if (mAddInjuryVisit!=null) {
			mAddInjuryVisit.saveToCache();
		}
		unregisterReceiver(dataReceiver);
	}
	//数据更新监听
		private class DataReceiver extends BroadcastReceiver {// 内部类
			@Override
			public void onReceive(Context context, Intent intent) {
				// Ignores the broadcast until the list fragment exists; otherwise it stores 1 as
				// the selected tab, moves there and reloads the list.
				if (mInjuryVisitList!=null) {
					mCurrentSelected=1;
					moveTab(mCurrentSelected);
					mInjuryVisitList.RefreshList();
				}
			}
		}

		/**
		 * 日期时间选择回调
		 */
		@Override
		public void selectDateTime(int year, int month, int day, int hour, int minite, int second) {
			Log.d("OnDateSet", "selectDateTime year:" + year + ";month:" + month
					+ ";day:" + day);
			// The month is shifted by one, as from a zero-based picker, with no zero padding:
			// month 4 and day 9 give text ending in -5-9.
			mAddInjuryVisit.setZYRQ(year+"-"+(month+1)+"-"+day);
			Util.hideSoftInput(this);
		}
}
