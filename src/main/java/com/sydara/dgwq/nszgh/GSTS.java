/*
 * Serves as a menu screen of eight clickable layout rows, each of which launches another screen
 * with a right-to-left slide-in. Most rows start their target with no extras. One row opens
 * ContentOnly through openDataItem, and the consult row passes typeID 1 to AskLawyerMain. Every
 * click overwrites the shared intent field, so it only holds the most recently started intent.
 * onResume and onPause report the screen to Baidu Mobile Stat, and the back button and back key
 * both finish with a left-to-right exit animation.
 */
package com.sydara.dgwq.nszgh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.ContentOnly;
import com.sydara.dgwq.activitys.DataList;
import com.sydara.dgwq.activitys.MenuList;
import com.sydara.dgwq.activitys.NewsList;
import com.sydara.dgwq.util.MenuItem;
import com.sydara.dgwq.util.MenuSystem;
import com.sydara.dgwq.util.TraceSystem;

import java.util.List;

public class GSTS extends Activity {
	private Bundle bundle;
	private Intent intent;
	private Button back;
	private MyApp appState;
	private List<MenuItem> all_menu;
	private MenuSystem menuSystem;

	private final int RC_Ask = 2;
	private String mainTitle;

	/**
	 * Rows looked up in onCreate; each one gets its own click listener that starts exactly one
	 * screen.
	 */
	private LinearLayout llXmjs, llFgal, llGsrdzy, llLdnljdzy, llGsdy,
			llWqzy, llGszx, llTsxq;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Requested before setContentView, because window features can't be added once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nszgh_gsts);
		TraceSystem.addTrace(this, "");

		menuSystem = new MenuSystem();

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The activity is closed first, then the exit animation is set: 0 for the screen
				// that returns and a left-to-right slide for this one.
				finish();
				overridePendingTransition(0,
						R.anim.left2right);
			}
		});

		llXmjs = (LinearLayout) findViewById(R.id.llXmjs);
		llXmjs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens ContentOnly for content number 735474, with its back button shown and this
				// row's title as the main title.
				openDataItem(735474, true, "项目介绍");
			}
		});
		llFgal = (LinearLayout) findViewById(R.id.llFgal);
		llFgal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the target screen with no extras, so it gets no id or title from here;
				// the rows that follow work the same way except the consult row.
				intent = new Intent(GSTS.this, GSFLAL.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		llGsrdzy = (LinearLayout) findViewById(R.id.llGsrdzy);
		llGsrdzy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GSTS.this, GSRD.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		llLdnljdzy = (LinearLayout) findViewById(R.id.llLdnljdzy);
		llLdnljdzy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GSTS.this, LDNLJD.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		llGsdy = (LinearLayout) findViewById(R.id.llGsdy);
		llGsdy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GSTS.this, GSDY.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		llWqzy = (LinearLayout) findViewById(R.id.llWqzy);
		llWqzy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GSTS.this, WQZY.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		llGszx = (LinearLayout) findViewById(R.id.llGszx);
		llGszx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this row sends extras: the intent carries a typeID of 1 for AskLawyerMain.
				intent = new Intent(GSTS.this, AskLawyerMain.class);
				Bundle bundle = new Bundle();
				bundle.putInt("typeID", 1);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		llTsxq = (LinearLayout) findViewById(R.id.llTsxq);
		llTsxq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GSTS.this, InjuryVisitMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
	}

	private void openNext(int nID, String strTitle, String strMainTitle) {
		bundle = new Bundle();
		bundle.putString("mainTitle", strMainTitle);

		if (all_menu == null) {
			appState = (MyApp) getApplicationContext();
			all_menu = appState.getMenu();
		}
		if (menuSystem.hasChild(nID, all_menu)) {
			bundle.putInt("id", nID);
			bundle.putString("title", strTitle);
			intent = new Intent(this, MenuList.class);
		} else {
			bundle.putInt("pid", nID);
			bundle.putString("local", strTitle);
			if (nID == 166)
				bundle.putBoolean("ShowTime", true);
			intent = new Intent(this, DataList.class);
		}
		intent.putExtras(bundle);

		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// 点击返回键事件
			finish();
			overridePendingTransition(0,
					R.anim.left2right);
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause in onPause, so the statistics library sees when this
		// screen becomes visible and when it leaves.
		StatService.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Builds a ContentOnly intent whose extras carry the content number as pno, the showback flag
	 * and the main title. The intent is stored in the shared field before it is started, and the
	 * new screen slides in while this one holds.
	 */
	private void openDataItem(int pno, boolean showBack, String mainTitle) {
		intent = new Intent(this, ContentOnly.class);
		Bundle bundle = new Bundle();
		bundle.putInt("pno", pno);
		bundle.putBoolean("showback", showBack);
		bundle.putString("mainTitle", mainTitle);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	private void openDataItemList(int pid, String mainTitle) {
		intent = new Intent(this, NewsList.class);
		Bundle bundle = new Bundle();
		bundle.putInt("pid", pid);
		bundle.putString("mainTitle", mainTitle);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

}
