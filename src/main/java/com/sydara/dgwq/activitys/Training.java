/*
 * Training screen with two parts: a banner of up to five hot-point images at the top, and five
 * tabbed training lists below. A background GetHotPointList thread fetches the banner list and
 * stores it in MyApp. It then posts MSG_RefreshHotPointImage to the UI-thread handler, which
 * rebuilds the banner through bindHotPoint and setImageCount. A Timer posts MSG_NextImage every
 * five seconds to advance the banner, and flings on rlTop step it by hand. Tabs, indicator, scroll
 * view and ViewPager are kept in step: each side's change ends in moveTab, which moves the
 * indicator, scrolls the bar and selects the page.
 */
package com.sydara.dgwq.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.controls.SyncHorizontalScrollView;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.HotPointFile;
import com.sydara.dgwq.util.HotPointItem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the RefreshListener for the question callbacks, and as the touch and gesture listener
 * for the banner area rlTop.
 */
public class Training extends FragmentActivity implements RefreshListener,
		OnTouchListener, OnGestureListener {
	public static final String ARGUMENTS_NAME = "arg";

	private LayoutInflater mInflater;
	private RelativeLayout rl_nav;
	private RadioGroup rg_nav_content;
	private ImageView iv_nav_indicator;
	private ImageView iv_nav_left;
	private ImageView iv_nav_right;
	private SyncHorizontalScrollView mHsv;
	private ViewPager mViewPager;
	/**
	 * Pixel x position where the indicator animation last ended; moveTab uses it as the start of
	 * the next TranslateAnimation.
	 */
	private int currentIndicatorLeft = 0;
	/**
	 * One fifth of the screen width, set in initView; it is both the tab width and the indicator
	 * width.
	 */
	private int indicatorWidth;

	private TabFragmentPagerAdapter mAdapter;

	/**
	 * Order fixes the tab index, which is also the RadioButton id and the ViewPager page position.
	 */
	public static String tabTitle[] = { "健康", "法制", "职业", "文化", "安全" };

	private DataItemSystem manDataItem;
	private ToolSystem manTool;

	private LinearLayout pointLayout;
	private ImageView ivHotPoint1;
	private ImageView ivHotPoint2;
	private ImageView ivHotPoint3;
	private ImageView ivHotPoint4;
	private ImageView ivHotPoint5;
	/**
	 * Target size passed to BitmapManager when loading each banner image.
	 */
	private final int ImageWidth = 720;
	private final int ImageHeight = 260;

	private MyApp appState;
	private GestureDetector mGestureDetector;

	private Button back;
	private Intent intent;
	private Bundle bundle;
	private LinearLayout llSearch;

	/**
	 * Hold the fragments last built by TabFragmentPagerAdapter.getItem for each tab position.
	 */
	private com.sydara.dgwq.fragment.TrainingList mXLJK = null;
	private com.sydara.dgwq.fragment.TrainingList mFZZX = null;
	private com.sydara.dgwq.fragment.TrainingList mZYNL = null;
	private com.sydara.dgwq.fragment.TrainingList mWHSZ = null;
	private com.sydara.dgwq.fragment.TrainingList mAQSC = null;
	/**
	 * Tab to open, taken from the "index" extra before the tab bar is built.
	 */
	private int mCurrentSelected = 0;

	private RelativeLayout rlTop;
	private ViewFlipper vfTop = null;
	private LinearLayout llTools;

	private ScaleAnimation aniScaleBig;
	private ScaleAnimation aniScale;

	private final int maxImgCount = 5;

	/**
	 * Number of banner slots in use, limited to maxImgCount; the carousel only moves when it is at
	 * least 2.
	 */
	private int imgCount = 1;
	/**
	 * Dot indicators from pointLayout; only the first imgCount entries are filled.
	 */
	private ImageView[] imgs;
	/**
	 * Index of the banner image now shown; it picks the enabled dot and the item opened on tap.
	 */
	private int currentImageIndex = 0;

	private final int MSG_NextImage = 1;
	private final int MSG_PreImage = 2;
	private final int MSG_TimeWait = 5;
	private final int MSG_ImageDownloadSucc = 8;
	private final int MSG_ImageDownloadFail = 9;
	private final int MSG_RefreshHotPointImage = 10;
	private Timer timer;
	/**
	 * Milliseconds used as both the first delay and the period of the auto-advance timer.
	 */
	private final int waitTime = 5000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.training);
		appState = (MyApp) getApplicationContext();

		TraceSystem.addTrace(this, "");
		manDataItem = new DataItemSystem();
		manTool = new ToolSystem();

		ivHotPoint1 = (ImageView) findViewById(R.id.ivHotPoint1);
		ivHotPoint2 = (ImageView) findViewById(R.id.ivHotPoint2);
		ivHotPoint3 = (ImageView) findViewById(R.id.ivHotPoint3);
		ivHotPoint4 = (ImageView) findViewById(R.id.ivHotPoint4);
		ivHotPoint5 = (ImageView) findViewById(R.id.ivHotPoint5);

		mGestureDetector = new GestureDetector(this);

		pointLayout = (LinearLayout) findViewById(R.id.point_layout);

		vfTop = (ViewFlipper) findViewById(R.id.vfTop);
		rlTop = (RelativeLayout) findViewById(R.id.rlTop);

		llTools = (LinearLayout) findViewById(R.id.llTools);

		// Long-clickable makes rlTop take the down event, so it keeps getting the rest of the
		// gesture for mGestureDetector.
		rlTop.setOnTouchListener(this);
		rlTop.setLongClickable(true);

		// Shows any list already held in MyApp at once, before the download below replaces it.
		List<HotPointItem> items = appState.getTrainingHotPoint();
		if (items != null && items.size() > 0) bindHotPoint(items);

		// Downloads only and skips the saved history; the result reaches the UI through
		// MSG_RefreshHotPointImage.
		GetHotPointList thread = new GetHotPointList(false, true);
		thread.start();

		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			mCurrentSelected = bundle.getInt("index");
		}

		back = (Button) findViewById(R.id.back);
		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Training.this.finish();
				Training.this.overridePendingTransition(0, R.anim.left2right);
			}
		});

		llSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Training.this, NewsSearch.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		// The task only posts a message; the slide itself runs in handler on the UI thread.
		timer = new Timer();
		timer.schedule(task, waitTime, waitTime);

		// Must run in this order: initView and setListener use the views found here, and initView
		// builds the tabs with mCurrentSelected already read.
		findViewById();
		initView();
		setListener();
	}

	/**
	 * Sizes the banner to count images, capped at maxImgCount. For example, 7 gives imgCount 5 and
	 * keeps all five slides; 3 gives imgCount 3 and takes slides 4 and 5 out of vfTop.
	 */
	private void setImageCount(int count) {
		if (count > maxImgCount)
			imgCount = maxImgCount;
		else
			imgCount = count;

		// The array always has five slots, but the loop fills only imgCount, taking that many
		// children of pointLayout in order.
		imgs = new ImageView[maxImgCount];
		for (int i = 0; i < imgCount; i++) {
			imgs[i] = (ImageView) pointLayout.getChildAt(i);
			imgs[i].setEnabled(false);
			imgs[i].setTag(i);
			imgs[i].setVisibility(View.VISIBLE);
		}

		if (imgCount > 0) imgs[0].setEnabled(true);

		ivHotPoint1.setVisibility(View.VISIBLE);
		ivHotPoint2.setVisibility(View.VISIBLE);
		ivHotPoint3.setVisibility(View.VISIBLE);
		ivHotPoint4.setVisibility(View.VISIBLE);
		ivHotPoint5.setVisibility(View.VISIBLE);

		// All five image views are put back into vfTop first, so a list shorter than the last one
		// can remove a different set cleanly.
		for (int i = 0; i < maxImgCount; i++) {
			ImageView iv = getHotPointImageView(i);
			if (iv.getParent() == null) vfTop.addView(iv);
		}

		if (count == 4) {
			vfTop.removeView(ivHotPoint5);
			ivHotPoint5.setVisibility(View.GONE);
		} else if (count == 3) {
			vfTop.removeView(ivHotPoint4);
			vfTop.removeView(ivHotPoint5);
		} else if (count == 2) {
			vfTop.removeView(ivHotPoint3);
			vfTop.removeView(ivHotPoint4);
			vfTop.removeView(ivHotPoint5);
		} else if (count == 1) {
			vfTop.removeView(ivHotPoint2);
			vfTop.removeView(ivHotPoint3);
			vfTop.removeView(ivHotPoint4);
			vfTop.removeView(ivHotPoint5);
		} else if (count < 1) {
			vfTop.removeAllViews();
		}
	}

	/**
	 * Created with the activity; onDestroy cancels it, and a cancelled TimerTask cannot be
	 * scheduled again.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			handler.sendEmptyMessage(MSG_NextImage);
		}
	};

	/**
	 * Created on the UI thread, so every case runs there even when the message comes from the
	 * timer or the download thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			HotPointFile hf = null;
			switch (msg.what) {
			// msg.obj must be a HotPointFile; the decoded file goes into the slot at its index,
			// and an index above 4 finds no view and is skipped.
			case MSG_ImageDownloadSucc:
				hf = (HotPointFile) msg.obj;
				String file = hf.getFile();
				int index = hf.getIndex();

				File f = new File(file);
				if (f.exists()) {
					ImageView iv = getHotPointImageView(index);
					if (iv != null) {
						Bitmap bitmap = getLoacalBitmap(file);
						iv.setImageBitmap(bitmap);
					}
				}
				break;
			case MSG_NextImage:
				if (imgCount >= 2) {
					vfTop.setInAnimation(
						getApplicationContext(), R.anim.right_in);
					vfTop.setOutAnimation(getApplicationContext(),
						R.anim.left_out);
					vfTop.showNext();
					// Wraps at the end; with imgCount 3, index 2 goes back to 0.
					currentImageIndex = (currentImageIndex + 1) % imgCount;
					refreshImageFlag();
				}
				break;
			// Mirror of MSG_NextImage, with index 0 wrapping to imgCount - 1.
			case MSG_PreImage:
				if (imgCount >= 2) {
					vfTop.setInAnimation(
						getApplicationContext(), R.anim.left_in);
					vfTop.setOutAnimation(getApplicationContext(),
						R.anim.right_out);
					vfTop.showPrevious();

					if (currentImageIndex > 0)
						currentImageIndex--;
					else
						currentImageIndex = imgCount - 1;

					refreshImageFlag();
				}
				break;
			// Posted by GetHotPointList after it stores a new list in MyApp, so the views are
			// rebuilt on the UI thread.
			case MSG_RefreshHotPointImage:
				bindHotPoint(appState.getTrainingHotPoint());
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on its own thread because it reads stored history or downloads over the network; it
	 * only passes its result back through appState and handler.
	 */
	private class GetHotPointList extends Thread {
		private boolean showHistory = false;
		private boolean download = true;

		public GetHotPointList(boolean showHistory, boolean download) {
			this.showHistory = showHistory;
			this.download = download;
		}

		@Override
		public void run() {
			int dataID = 0;
			// Reads the saved copy under id 0 and key 6001; an empty text means nothing is saved,
			// and nothing is posted.
			if (showHistory) {
				String text = manTool.getHistory(dataID, 6001, Training.this);
				if (text.length() > 0) {
					List<HotPointItem> list = manDataItem.readHotPointXML(text);
					appState.setTrainingHotPoint(list);
					handler.sendEmptyMessage(MSG_RefreshHotPointImage);
				}
			}
			// On success the raw XML is saved under the same keys the history path reads, and the
			// parsed list replaces the one in MyApp.
			if (download) {
				ResultData result = manDataItem.getHotPointList(202);
				if (result.isSucc()) {
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(
							dataID, 6001, result.getXml(), Training.this);
					saveHistory.start();

					List<HotPointItem> list = (List<HotPointItem>) result
							.getData();
					appState.setTrainingHotPoint(list);
					handler.sendEmptyMessage(MSG_RefreshHotPointImage);
				}
			}
		}
	}

	/**
	 * Stops the auto-advance, so no more MSG_NextImage messages are posted after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	private void setListener() {
		// A swipe on a page clicks the matching RadioButton; that leads to moveTab, which sets the
		// same page again, so the two sides stay in step.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// 此处position为当前选中viewPager的位置，并且此处对当前选中的RadioButton进行一次点击事件，模拟TabHost点击选中事件的处理
				if (null != rg_nav_content
					&& rg_nav_content.getChildCount() > position) {
					((RadioButton) rg_nav_content.getChildAt(position))
							.performClick();
					Util.hideSoftInput(Training.this);
				}
			}
		});
		// checkedId is the tab index, because initNavigationHSV sets each button's id to its
		// position.
		rg_nav_content.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				moveTab(checkedId);
			}
		});
	}

	/**
	 * Animates the indicator from currentIndicatorLeft to the chosen tab, switches the page, and
	 * scrolls the bar; a checkedId with no child does nothing.
	 */
	private void moveTab(int checkedId) {
		if (rg_nav_content.getChildAt(checkedId) != null) {
			Util.hideSoftInput(this);
			int nToX = ((RadioButton) rg_nav_content.getChildAt(checkedId))
					.getLeft();

			// Before layout, getLeft is still 0, so the x is worked out from the fixed tab width;
			// on a 1080 px screen, tab 3 gives 216 * 3 = 648.
			if (nToX < 1) {
				nToX = indicatorWidth * checkedId;
			}

			TranslateAnimation animation = new TranslateAnimation(
					currentIndicatorLeft, nToX, 0f, 0f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(100);
			animation.setFillAfter(true);
			// 执行位移动画
			iv_nav_indicator.startAnimation(animation);
			mViewPager.setCurrentItem(checkedId); // ViewPager 跟随一起 切换
			// 记录当前 下标的距最左侧的 距离
			currentIndicatorLeft = ((RadioButton) rg_nav_content
					.getChildAt(checkedId)).getLeft();
			// Scrolls so the chosen tab sits where the third tab starts: tab 3 at 648 minus tab 2
			// at 432 gives 216. Tabs 0 and 1 use a negative target, which brings the bar back to
			// its start.
			mHsv.smoothScrollTo((checkedId > 1 ? ((RadioButton) rg_nav_content
					.getChildAt(checkedId)).getLeft() : 0)
					- ((RadioButton) rg_nav_content.getChildAt(2)).getLeft(), 0);
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Five tabs fit one screen width; 1080 px gives 216 px per tab.
		indicatorWidth = dm.widthPixels / 5;
		LayoutParams cursor_Params = iv_nav_indicator.getLayoutParams();
		cursor_Params.width = indicatorWidth;// 初始化滑动下标的宽
		iv_nav_indicator.setLayoutParams(cursor_Params);

		mHsv.setSomeParam(rl_nav, iv_nav_left, iv_nav_right, Training.this);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/** 特别注意 此处传进去的是 this.getSupportFragmentManager() **/
		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);

		initNavigationHSV();
	}

	/**
	 * Rebuilds the tab buttons from tabTitle, checks the one at mCurrentSelected, and then moves
	 * the indicator and page to it.
	 */
	private void initNavigationHSV() {
		rg_nav_content.removeAllViews();
		for (int i = 0; i < tabTitle.length; i++) {
			RadioButton rb = (RadioButton) mInflater.inflate(
					R.layout.nav_radiogroup_item, null);
			// The id equals the position, so moveTab can use the checked id directly as a child
			// index and page number.
			rb.setId(i);
			rb.setText(tabTitle[i]);
			rb.setLayoutParams(new LayoutParams(indicatorWidth, LayoutParams.MATCH_PARENT));

			if (mCurrentSelected == i) { // 设置当前选中项为true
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press finishes with the slide-out animation; the event still goes on to
		// super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMyQuestionChange(int count) {
		// Only the second tab shows the count; counts of 100 or more show as "99+", so 150 gives
		// title plus "(99+)".
		int position = 1;
		RadioButton rb = (RadioButton) rg_nav_content.getChildAt(position);
		String s = "";
		if (count < 100) {
			s = String.valueOf(count);
		} else {
			s = "99+";
		}
		rb.setText(tabTitle[position] + "(" + s + ")");
	}

	@Override
	public void onPostQuestion(String title, String content) {

	}

	@Override
	public void onAllQuestionChange(int count) {

	}

	/**
	 * Maps each page position to a new TrainingList with its own SubClassID, 270 to 274.
	 */
	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The pager calls this only when it has no fragment for the position yet, so the m fields
		 * hold the latest one built.
		 */
		@Override
		public Fragment getItem(int arg0) {
			Fragment ft = null;
			switch (arg0) {
			case 0:
				mXLJK = new com.sydara.dgwq.fragment.TrainingList();
				mXLJK.SubClassID = 270;
				ft = mXLJK;
				break;

			case 1:
				mFZZX = new com.sydara.dgwq.fragment.TrainingList();
				mFZZX.SubClassID = 271;
				ft = mFZZX;
				break;

			case 2:
				mZYNL = new com.sydara.dgwq.fragment.TrainingList();
				mZYNL.SubClassID = 272;
				ft = mZYNL;
				break;

			case 3:
				mWHSZ = new com.sydara.dgwq.fragment.TrainingList();
				mWHSZ.SubClassID = 273;
				ft = mWHSZ;
				break;

			// Position 4, and any position not matched above, gets the last category.
			default:
				mAQSC = new com.sydara.dgwq.fragment.TrainingList();
				mAQSC.SubClassID = 274;
				ft = mAQSC;
				break;
			}
			return ft;
		}

		@Override
		public int getCount() {
			return tabTitle.length;
		}
	}

	/**
	 * An empty or null list clears the banner. Otherwise each item with a file name is loaded into
	 * the image view at the same index.
	 */
	private void bindHotPoint(List<HotPointItem> list) {
		if (list == null || list.size() < 1) {
			setImageCount(0);
			return;
		}

		setImageCount(list.size());

		int index = 0;
		for (; index < list.size(); index++) {
			HotPointItem item = list.get(index);

			String fileName = item.getImageFile().trim();
			// Items with a blank file name are skipped, and their slot keeps whatever image it
			// had.
			if (fileName.length() < 1) continue;

			String url = "http://api.media-host.example/V1/download/BigImage.aspx?imgid=" + item.getId();

			// Items past the fifth have no view and are skipped, which matches the cap in
			// setImageCount.
			ImageView iv = getHotPointImageView(index);
			if (iv != null) {
				BitmapManager.INSTANCE.loadBitmap(url, fileName, null, iv,
						ImageWidth, ImageHeight);
			}
		}
	}

	/**
	 * Decodes the file at the given path; a missing file returns null.
	 */
	public Bitmap getLoacalBitmap(String url) {
		try {
			FileInputStream fis = new FileInputStream(url);
			return BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps positions 0 to 4 to the five banner views; any other index returns null.
	 */
	private ImageView getHotPointImageView(int index) {
		ImageView img = null;
		switch (index) {
		case 0:
			img = ivHotPoint1;
			break;
		case 1:
			img = ivHotPoint2;
			break;
		case 2:
			img = ivHotPoint3;
			break;
		case 3:
			img = ivHotPoint4;
			break;
		case 4:
			img = ivHotPoint5;
			break;
		}
		return img;
	}

	/**
	 * Enables only the dot at currentImageIndex, so it stands out from the disabled ones.
	 */
	private void refreshImageFlag() {
		if (imgs == null) return;

		for (int i = 0; i < imgCount; i++) {
			imgs[i].setVisibility(View.VISIBLE);
			if (i != currentImageIndex)
				imgs[i].setEnabled(false);
			else
				imgs[i].setEnabled(true);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A tap on the banner opens the item currently shown.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		showHotPoint();
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Horizontal travel must go over 50 px; a velocity limit of 0 only needs a nonzero speed.
	 */
	private final static int FLING_MIN_DISTANCE = 50;
	private final static int FLING_MIN_VELOCITY = 0;

	/**
	 * Finger moving left shows the next image and moving right shows the previous one, both
	 * through handler.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) // Fling left
		{
			handler.sendEmptyMessage(MSG_TimeWait);
			handler.sendEmptyMessage(MSG_NextImage);
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) // Fling right
		{
			handler.sendEmptyMessage(MSG_TimeWait);
			handler.sendEmptyMessage(MSG_PreImage);
		}
		return false;
	}

	/**
	 * Sends all banner touches to the gesture detector, which calls the listener methods above.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Opens TrainingDetail for the item under currentImageIndex, passing a video URL built from
	 * its file name and its id.
	 */
	private void showHotPoint() {
		List<HotPointItem> list = appState.getTrainingHotPoint();
		// Guards against a list that shrank below the index shown.
		if (list == null || list.size() < 1 || list.size() <= currentImageIndex)
			return;

		HotPointItem hot = list.get(currentImageIndex);
		String fileName = hot.getVideoFileName();
		if (fileName == null || fileName.trim().length() < 1) {
			Toast.makeText(this, "没有指定视频文件", Toast.LENGTH_SHORT).show();
			return;
		}
		String url = "http://www.video-host.example/zgkt/" + fileName;

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("id", hot.getId());

		Intent intent = new Intent(this, TrainingDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
