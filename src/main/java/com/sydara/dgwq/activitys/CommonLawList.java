/*
 * Hosts four list fragments in the single container llContent and keeps exactly one of them
 * visible, chosen by mTab and mSearchMode in showCurrent. The two common lists are added in
 * onCreate. The two search lists are added on the first non-blank search, and their keys are held
 * back until their own first load reports a count. The fragments report totals through
 * onCountChange, which updates the tab titles. While not searching, those totals are also stored
 * in mCommonCount, so leaving search mode can put them back. The search fragments stay null until
 * the first search, and every method that touches them checks for that.
 */
package com.sydara.dgwq.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.R;
import com.sydara.dgwq.fragment.LawList;
import com.sydara.dgwq.fragment.LawSearchList;
import com.sydara.dgwq.fragment.CaseSearchList;
import com.sydara.dgwq.listener.RefreshCountListener;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

/**
 * 首页工具“法律”：分“法律”“案例”两个标签，显示常用法律（fragment/LawList）和常用案例
 * （fragment/CaseList）；输入关键词搜索后改为显示法律搜索结果（fragment/LawSearchList）和案例搜索结果
 * （fragment/CaseSearchList），关键词清空后再搜索则回到常用列表。标签上显示各列表报告的总数。
 */
public class CommonLawList extends FragmentActivity implements RefreshCountListener {
	/**
	 * The tags let onCreate pick up fragments the FragmentManager re-created after a restart,
	 * instead of adding a second copy of each.
	 */
	private static final String TAG_LAW = "law", TAG_CASE = "case",
			TAG_LAW_SEARCH = "law_search", TAG_CASE_SEARCH = "case_search";
	private Button back;
	private EditText edtKeys;
	private LinearLayout llSearch, llAsk;
	private RadioGroup rg_nav_content;
	private RadioButton rbLaw, rbCase;
	private Intent intent;

	private LawList fmLaw;
	private com.sydara.dgwq.fragment.CaseList fmCase;
	private LawSearchList fmLawSearch;
	private CaseSearchList fmCaseSearch;

	/**
	 * Only the radio group listener writes mTab. showCurrent combines it with mSearchMode to
	 * choose the visible fragment.
	 */
	private int mTab = 0; // 0 法律, 1 案例
	/**
	 * Set only by doSearch: a non-blank search turns it on, and a blank search while on turns it
	 * off. onCountChange stores common totals only while it is false.
	 */
	private boolean mSearchMode = false;
	/**
	 * A search fragment loads its default list as soon as its view exists. The keys wait here
	 * until that first load reports its count, so the search result is not overwritten by it.
	 */
	private String mPendingLawKeys = null, mPendingCaseKeys = null;
	/**
	 * Totals last reported while the common lists were showing, put back on leaving search mode.
	 */
	private int[] mCommonCount = { -1, -1 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_law_list);
		TraceSystem.addTrace(this, "");

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		edtKeys = (EditText) findViewById(R.id.edtKeys);
		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		llSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The keys are trimmed, so a box holding only spaces counts as blank and leaves
				// search mode.
				doSearch(edtKeys.getText().toString().trim());
			}
		});

		llAsk = (LinearLayout) findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(CommonLawList.this, AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});

		rg_nav_content = (RadioGroup) findViewById(R.id.rg_nav_content);
		rbLaw = (RadioButton) findViewById(R.id.radio_button0);
		rbCase = (RadioButton) findViewById(R.id.radio_button1);
		rg_nav_content.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than radio_button1 falls back to the law tab.
				mTab = (checkedId == R.id.radio_button1) ? 1 : 0;
				showCurrent();
			}
		});

		FragmentManager fm = getSupportFragmentManager();
		// When the manager has restored the fragments, fmLaw is found and nothing is added. Only
		// fmLaw is tested because the common pair is always added together.
		fmLaw = (LawList) fm.findFragmentByTag(TAG_LAW);
		fmCase = (com.sydara.dgwq.fragment.CaseList) fm.findFragmentByTag(TAG_CASE);
		fmLawSearch = (LawSearchList) fm.findFragmentByTag(TAG_LAW_SEARCH);
		fmCaseSearch = (CaseSearchList) fm.findFragmentByTag(TAG_CASE_SEARCH);
		if (fmLaw == null) {
			fmLaw = new LawList();
			fmCase = new com.sydara.dgwq.fragment.CaseList();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.llContent, fmLaw, TAG_LAW);
			transaction.add(R.id.llContent, fmCase, TAG_CASE);
			// Hidden so the first screen matches mTab = 0, showing the law list only.
			transaction.hide(fmCase);
			transaction.commit();
		}
	}

	/**
	 * Blank keys leave search mode (or ask for keys when not searching). The first search adds the
	 * two search fragments; later searches go to them straight away.
	 */
	private void doSearch(String keys) {
		Util.hideSoftInput(CommonLawList.this);
		// For example, "" while searching brings back the common lists, and "" while not searching
		// only shows the toast.
		if (keys.length() < 1) {
			if (mSearchMode) {
				mSearchMode = false;
				// A total of -1 here, meaning that common list never reported, gives the bare tab
				// name.
				setTabTitle(0, mCommonCount[0]);
				setTabTitle(1, mCommonCount[1]);
				showCurrent();
			} else {
				Toast.makeText(CommonLawList.this, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		mSearchMode = true;
		// The titles stay bare until each search fragment reports its own count.
		setTabTitle(0, -1);
		setTabTitle(1, -1);
		if (fmLawSearch == null) {
			mPendingLawKeys = keys;
			mPendingCaseKeys = keys;
			fmLawSearch = new LawSearchList();
			fmCaseSearch = new CaseSearchList();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.llContent, fmLawSearch, TAG_LAW_SEARCH);
			transaction.add(R.id.llContent, fmCaseSearch, TAG_CASE_SEARCH);
			transaction.hide(fmLawSearch);
			transaction.hide(fmCaseSearch);
			// commitNow attaches both fragments right away, so the transaction in showCurrent
			// below can show one of them.
			transaction.commitNow();
		} else {
			// A first load that never reported (it failed) must not keep the keys waiting.
			mPendingLawKeys = null;
			mPendingCaseKeys = null;
			fmLawSearch.search(keys);
			fmCaseSearch.search(keys);
		}
		showCurrent();
	}

	/**
	 * Shows the one list for the current tab and mode, hiding the others.
	 */
	private void showCurrent() {
		Fragment current;
		if (mSearchMode) {
			current = (mTab == 1) ? fmCaseSearch : fmLawSearch;
		} else {
			current = (mTab == 1) ? fmCase : fmLaw;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Null entries are skipped; both search fragments are null before the first search.
		Fragment[] all = { fmLaw, fmCase, fmLawSearch, fmCaseSearch };
		for (Fragment f : all) {
			if (f == null)
				continue;
			if (f == current) {
				transaction.show(f);
			} else {
				transaction.hide(f);
			}
		}
		transaction.commit();
	}

	/**
	 * tab 0 is 法律, 1 is 案例; a negative count shows the bare name.
	 */
	private void setTabTitle(int tab, int count) {
		String name = (tab == 1) ? "案例" : "法律";
		// For example, count 12 on tab 0 gives "法律(12)", and 0 gives "法律(0)".
		if (count >= 0) {
			name = name + "(" + count + ")";
		}
		if (tab == 1) {
			rbCase.setText(name);
		} else {
			rbLaw.setText(name);
		}
	}

	/**
	 * The list fragments call this as onCountChange(index, count), index 1 for cases and 2 for
	 * laws (the interface names its parameters the other way round).
	 */
	@Override
	public void onCountChange(int index, int count) {
		// Index 2 goes to slot 0 (laws) and index 1 to slot 1 (cases), matching the tab numbers
		// used by setTabTitle.
		if (!mSearchMode && (index == 1 || index == 2)) {
			mCommonCount[index == 2 ? 0 : 1] = count;
		}
		if (index == 2) {
			setTabTitle(0, count);
			if (mPendingLawKeys != null && fmLawSearch != null) {
				// The pending keys are cleared before search is called, so the count that search
				// reports does not start the same search again.
				String keys = mPendingLawKeys;
				mPendingLawKeys = null;
				fmLawSearch.search(keys);
			}
		} else if (index == 1) {
			setTabTitle(1, count);
			if (mPendingCaseKeys != null && fmCaseSearch != null) {
				String keys = mPendingCaseKeys;
				mPendingCaseKeys = null;
				fmCaseSearch.search(keys);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Baidu mobile statistics: the onResume and onPause calls are paired to time this page.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
