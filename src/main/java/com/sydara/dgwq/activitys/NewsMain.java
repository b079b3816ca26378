/*
 * News tab page: a title bar plus a one-page ViewPager holding a NewsList fragment for the column
 * passed as pid. The search area opens NewsSearch with a slide-in animation. The back button is
 * hidden, so back navigation is left to the hosting tab screen.
 */
package com.sydara.dgwq.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.TraceSystem;

/**
 * 资讯标签页（MainTab 的第三个标签）：标题栏加一页资讯列表（fragment/NewsList，栏目为 extras 中的 pid），
 * 右上角的搜索打开资讯搜索。作为标签页显示时没有返回按钮，返回键由 MainTab 处理。
 */
public class NewsMain extends FragmentActivity {
	/**
	 * 0 when the pid extra is missing. The adapter then leaves the fragment's PID unchanged.
	 */
	private int mPID = 0;
	private String mainTitle;
	private com.sydara.dgwq.fragment.NewsList mList = null;
	private Intent intent;
	private Bundle bundle;
	private Button back;
	private TextView main_title;
	private LinearLayout llSearch;
	private ViewPager mViewPager;
	private TabFragmentPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.news_main);
		TraceSystem.addTrace(this, "");
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			mPID = bundle.getInt("pid");
			mainTitle = bundle.getString("mainTitle");
		}
		main_title = (TextView) findViewById(R.id.main_title);
		// The title is trimmed; a blank or missing mainTitle leaves the layout's own title.
		if (mainTitle != null && mainTitle.trim().length() > 0) {
			main_title.setText(mainTitle.trim());
		}

		// Shown inside MainTab, so there is nothing to go back to.
		back = (Button) findViewById(R.id.back);
		back.setVisibility(View.GONE);

		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		llSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NewsMain.this, NewsSearch.class);
				NewsMain.this.startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		// Built with the support FragmentManager, because NewsList is a support fragment.
		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * One page: the news list of column mPID. A pid of 0 keeps the fragment's own default (166).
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
				// FragmentPagerAdapter calls getItem only when it holds no fragment for the
				// position, so mList refers to the most recently created list.
				mList = new com.sydara.dgwq.fragment.NewsList();
				if (mPID > 0) {
					mList.PID = mPID;
				}
				mList.SubClassID = 0;
				ft = mList;
				break;
			// Never reached in practice, because getCount is 1.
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
