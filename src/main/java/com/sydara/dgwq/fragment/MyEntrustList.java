/*
 * Shows the logged-in user's entrusts in a paged list. Worker threads fetch pages from
 * EntrustSystem and post the results to a Handler, which rebinds the adapter on the main thread
 * and shows or hides the load-more footer. When a fetch fails, the list is rebuilt from cached
 * history. A timer adds 10 seconds to a shared clock every 10 seconds, and each item's elapsed and
 * remaining time within its 24-hour window is measured against that clock. The list field li_my is
 * replaced by worker threads and read by the handler and timer, and boolean flags keep page loads
 * and list diffs from overlapping.
 */
package com.sydara.dgwq.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.EntrustDetail;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.Register;
import com.sydara.dgwq.controls.CustomListView;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.EntrustItem;
import com.sydara.dgwq.util.EntrustSystem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveHistoryThread;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.EntrustListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyEntrustList extends Fragment implements CustomListView.OnRefreshListener {
	/**
	 * Message codes sent by the worker runnables and dispatched in handler.
	 */
	private static final int Msg_Error = -1;
	private static final int Msg_LoadMy = 0;
	private final int Msg_LoadMyMore = 100;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int RC_View = 1;
	private final int RC_Login = 2;
	private final int RC_Add = 3;
	private final int RC_Reg = 4;
	
	/**
	 * Msg_RefreshTime comes from the timer, Msg_RefreshList from refresh_run; Msg_RefreshComment
	 * only redraws the adapter.
	 */
	private static final int Msg_RefreshTime = 1000;
	private static final int Msg_RefreshList = 1001;
	private static final int Msg_RefreshComment = 1002;

	private FragmentActivity mActivity;
	private ProgressDialog processDialog;
	private MyApp appState;
	private EntrustListAdapter myAdapter;
	private LinearLayout llLoading, llLogin;
	private View foot, header_my;
	private CustomListView lvMy = null;
	/**
	 * Synchronized because worker threads replace and read it while the UI thread and timer
	 * iterate it; the reference itself is reassigned, so an adapter binds to whichever list was
	 * current when it was built.
	 */
	private List<EntrustItem> li_my = Collections
			.synchronizedList(new ArrayList<EntrustItem>());
	private EntrustSystem manMy;
	private Button btnLogin, btnReg;

	private TextView tvLoginRemark;

	private boolean isMySearching = false;
	private String My_KeyPattern = "";
	private String My_Last_SearchKeys = "";
	private String SearchKeys = "";

	private RefreshListener mListener;

	/**
	 * Clock for all age and remaining-time math: starts at device time, is overwritten by server
	 * time through SetCurrentTime, and is advanced by the timer.
	 */
	private long mCurrentTime = new Date().getTime();
	/**
	 * Blocks a second next-page load; set before the thread starts and cleared in run_LoadMyMore's
	 * finally block.
	 */
	private boolean mLoadMore_My = false;
	private boolean isSearching = false;
	private boolean mLoad_My = false;
	private boolean mSearching_All = false;
	private SharedPreferences sharePre;
	/**
	 * True while refresh_run's diff is in flight, so the timer skips recomputation and RefreshList
	 * does not start another load.
	 */
	private boolean mRefreshList = false;
	private boolean mIsView = false;
	private Timer timer;
	private int mSelectPNo = 0;
	/**
	 * Last page loaded; full loads reset it to 1 and it is incremented only after a next-page
	 * fetch succeeds.
	 */
	private int pageIndex_My = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity receives total-count changes; if the cast fails the exception is
			// swallowed and mListener stays null.
			mListener = (RefreshListener) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		appState = ((MyApp) mActivity.getApplicationContext());
		// One EntrustSystem shared by every runnable; after a fetch the handler reads its
		// TotalCount, KeyPattern and CurrentTime.
		manMy = new EntrustSystem();

		processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("数据获取中...");

		sharePre = mActivity.getSharedPreferences("WorkerRight", 0);

		LayoutInflater inflater2 = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Footer inflated once and reused; it is always removed before being added so it never
		// appears twice.
		foot = inflater2.inflate(R.layout.list_more, null, false);
		header_my = inflater2
				.inflate(R.layout.search_list_header, null, false);
		header_my.setFocusable(false);
		header_my.setClickable(false);
		// Tapping the footer loads the next page unless a load is already running.
		foot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLoadMore_My)
					return;
				mLoadMore_My = true;
				processDialog.show();
				Thread thread = new Thread(run_LoadMyMore);
				thread.start();
			}
		});
		timer = new Timer();
		// Fires first after 10 s, then every 10 s, on the timer thread. The clock advances even
		// while paused so times stay correct, but labels are recomputed only when visible and no
		// load or diff is running; the handler then redraws on the main thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mCurrentTime += (10 * 1000);
				if (!mIsView || mLoadMore_My || mRefreshList)
					return;
				RefreshTimeView(li_my);
				handler.sendEmptyMessage(Msg_RefreshTime);
			}
		}, 10 * 1000, 10 * 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_entrust,
				container, false);
		getArguments();

		llLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);
		lvMy = (CustomListView) rootView.findViewById(R.id.lvMy);

		// 登录
		llLogin = (LinearLayout) rootView.findViewById(R.id.llLogin);
		tvLoginRemark = (TextView) rootView.findViewById(R.id.tvLoginRemark);
		btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLogin();
			}
		});
		btnReg = (Button) rootView.findViewById(R.id.btnReg);
		btnReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, Register.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				startActivityForResult(intent, RC_Reg);
				mActivity.overridePendingTransition(R.anim.right2left,
						R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});

		lvMy.setonRefreshListener(this);
		lvMy.setOnScrollListener(scrollListener);
		lvMy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The list reports one leading row before the first item, so position 1 maps to
				// li_my index 0 and position 0 is ignored.
				int pos = arg2 - 1;
				if (pos < 0)
					return;
				if (li_my == null || li_my.isEmpty() || pos >= li_my.size())
					return;
				// A position beyond the adapter's items is taken as the footer and starts a
				// next-page load.
				if (pos >= myAdapter.getCount()) {
					if (lvMy.getFooterViewsCount() > 0 && !mLoadMore_My) {
						mLoadMore_My = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMyMore);
						thread.start();
						lvMy.clearFocus();
					}
				} else {
					EntrustItem item = li_my.get(pos);
					if (item == null)
						return;
					// Remembered so the RC_View result can clear this entrust's new flag.
					mSelectPNo = item.getEntrustPNo();
					ViewEntrust(mSelectPNo, My_KeyPattern, true);
				}
			}
		});

		// When the view is recreated with data already loaded, it rebinds without fetching; the
		// footer is kept only while fewer items than the server total are loaded, e.g. 20 of 35.
		if (li_my.size() < 1 && !mSearching_All) {
			search();
		} else {
			if (li_my.size() < manMy.TotalCount) {
				lvMy.removeFooterView(foot);
				lvMy.addFooterView(foot);
			} else
				lvMy.removeFooterView(foot);
			myAdapter = new EntrustListAdapter(mActivity, li_my);
			lvMy.setAdapter(myAdapter);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so it no longer ticks after the fragment is destroyed.
		timer.cancel();
	}

	private void search() {
		// A user number of zero or less means nobody is logged in, so nothing is fetched.
		if (appState.getPNo() <= 0)
			return;
		llLoading.setVisibility(View.VISIBLE);
		isSearching = true;
		Thread thread = new Thread(my_run);
		thread.start();
	}

	private void openLogin() {
		Intent intent = new Intent(mActivity, Login.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Login);
		mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}

	/**
	 * 刷新时间
	 */
	private void RefreshTimeView(List<EntrustItem> list) {
		// For each item, sets post-time text relative to mCurrentTime (empty when the post time is
		// not positive), the elapsed percentage of its window and the remaining-time text; an item
		// with no time left gets closed text and status 2.
		if (list == null || list.size() < 1)
			return;
		for (int i = 0; i < list.size(); i++) {
			EntrustItem item = list.get(i);
			if (item.getPostTime() > 0) {
				item.setCustomPostTime(Util.getTimeText(item.getPostTime(),
						mCurrentTime));
			} else
				item.setCustomPostTime("");
			item.setLostTime(getLostTimePercent(item.getPostTime()));
			long remainTime = getRemainTime(item.getPostTime());
			if (remainTime <= 0) {
				item.setRemainTimeText("已关闭");
				item.setEntrustStatusID(2);
			} else {
				item.setRemainTimeText(getRemainTimeText(remainTime));
			}
		}
	}

	/**
	 * Same as RefreshTimeView without the post-time text; my_run calls it right after applying the
	 * server clock.
	 */
	private void refreshLostTime(List<EntrustItem> list) {
		if (list == null || list.size() < 1)
			return;
		for (EntrustItem item : list) {
			item.setLostTime(getLostTimePercent(item.getPostTime()));
			long remainTime = getRemainTime(item.getPostTime());
			if (remainTime <= 0) {
				item.setRemainTimeText("已关闭");
				item.setEntrustStatusID(2);
			} else {
				item.setRemainTimeText(getRemainTimeText(remainTime));
			}
		}
	}

	/**
	 * Only the entrust number is put in the bundle, under "pno"; the detail screen's result
	 * returns as RC_View.
	 */
	private void ViewEntrust(int nPKID, String strKeyPattern,
			boolean isMyEntrust) {
		Bundle bundle = new Bundle();
		bundle.putInt("pno", nPKID);
		Intent intent = new Intent(mActivity, EntrustDetail.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_View);
		mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}

	private void doSearch(String strKeys) {
		// isSearching keeps a second full load from starting; the list and page index are reset
		// before my_run fetches page 1.
		if (isSearching || appState.getPNo() <= 0)
			return;
		isSearching = true;
		isMySearching = true;
		processDialog.show();
		li_my = Collections.synchronizedList(new ArrayList<EntrustItem>());
		pageIndex_My = 1;
		isSearching = true;
		Thread tMy = new Thread(my_run);
		tMy.start();
	}

	/**
	 * The window ends 24 hours after posting. Example: posted 6 hours before mCurrentTime gives
	 * 21,600,000 / 86,400,000 * 100 = 25; the int cast truncates, and the result is capped at 100.
	 */
	private int getLostTimePercent(long postTime) {
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(postTime);
		endDate.add(Calendar.HOUR, 24);

		long totalTime = endDate.getTimeInMillis() - postTime;
		long lostTime = mCurrentTime - postTime;
		int result = (int) (lostTime * 1.0 / totalTime * 100.0);
		if (result > 100)
			result = 100;
		return result;
	}

	/**
	 * Shows whole hours when at least one remains, otherwise whole minutes, otherwise the
	 * under-a-minute text. Examples: 5,400,000 ms gives 1 hour; 90,000 ms gives 1 minute; 30,000
	 * ms gives the under-a-minute text.
	 */
	private String getRemainTimeText(long remainTime) {
		String result = "";
		if (remainTime <= 0)
			result = "已关闭";
		else {
			int hour = (int) (remainTime / 1000 / 60 / 60);
			if (hour > 0)
				result = "" + hour + "小时后关闭";
			else {
				int minute = (int) (remainTime / 1000 / 60);
				if (minute > 0)
					result = "" + minute + "分钟后关闭";
				else
					result = "1分钟内关闭";
			}
		}
		return result;
	}

	/**
	 * Window length minus elapsed time, floored at 0; e.g. posted 20 hours ago leaves 14,400,000
	 * ms.
	 */
	private long getRemainTime(long postTime) {
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(postTime);
		endDate.add(Calendar.HOUR, 24);

		long totalTime = endDate.getTimeInMillis() - postTime;
		long lostTime = mCurrentTime - postTime;
		long result = totalTime - lostTime;
		if (result < 0)
			result = 0;
		return result;
	}

	/**
	 * 设置时间
	 * 
	 * @param time
	 */
	private void SetCurrentTime(long time) {
		// Non-positive values are ignored, so a missing server time keeps the current clock.
		if (time > 0)
			mCurrentTime = time;
	}

	/**
	 * Parses the XML that SaveHistoryThread stored for this id and type, using the same reader as
	 * live data.
	 */
	private List<EntrustItem> getHistory(int dataID, int dataType) {
		DatabaseManager db = new DatabaseManager(mActivity);
		String xml = db.getHistoryDataXml(dataID, dataType);
		return this.manMy.readListXML(xml);
	}

	/**
	 * Runs on the thread that created the fragment, so every view change happens here; each
	 * message ends by dismissing the progress dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_Error:
				// Stops the pull-to-refresh indicator and shows the network toast only while the
				// fragment is attached.
				lvMy.onRefreshComplete();
				if (myAdapter != null) {
					myAdapter.notifyDataSetChanged();
				}
				try {
					if (isAdded())
						Toast.makeText(mActivity,
								mActivity.getString(R.string.network_error),
								Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
				}
				llLoading.setVisibility(View.GONE);
				break;
			case Msg_LoadMy:
				// li_my was already replaced by the worker; here the server key pattern and clock
				// are adopted, the footer is set from the total, and a new adapter is built over
				// the current list.
				isMySearching = false;
				My_Last_SearchKeys = SearchKeys;
				My_KeyPattern = manMy.KeyPattern;
				SetCurrentTime(manMy.CurrentTime);
				if (li_my.size() < manMy.TotalCount) {
					lvMy.removeFooterView(foot);
					lvMy.addFooterView(foot);
				} else {
					lvMy.removeFooterView(foot);
				}
				myAdapter = new EntrustListAdapter(mActivity, li_my);
				lvMy.setAdapter(myAdapter);
				isSearching = false;
				mLoad_My = true;
				lvMy.onRefreshComplete();
				llLoading.setVisibility(View.GONE);
				mListener.onMyQuestionChange(manMy.TotalCount);

				boolean isHistory = false;
				// msg.obj is true only when my_run fell back to cached history.
				if (msg.obj != null)
					isHistory = (Boolean) msg.obj;
				if (isHistory && isAdded())
					Toast.makeText(mActivity,
							mActivity.getString(R.string.history_msg),
							Toast.LENGTH_SHORT).show();
				break;
			case Msg_LoadMyMore:
				List<EntrustItem> entrustMore = (List<EntrustItem>) msg.obj;
				// Appends the next page; the footer goes once the loaded count reaches the total.
				li_my.addAll(entrustMore);
				if (li_my.size() >= manMy.TotalCount) {
					lvMy.removeFooterView(foot);
				}
				SetCurrentTime(manMy.CurrentTime);
				myAdapter.notifyDataSetChanged();
				mListener.onMyQuestionChange(manMy.TotalCount);
				break;
			case Msg_RefreshTime:
			case Msg_RefreshComment:
				if (myAdapter != null)
					myAdapter.notifyDataSetChanged();
				break;
			case Msg_RefreshList:
				// aObj holds the items to insert at the top and the items to drop; removeAll
				// matches with EntrustItem's equals.
				Object[] aObj = (Object[]) msg.obj;
				List<EntrustItem> lAdd = (List<EntrustItem>) aObj[0];
				List<EntrustItem> lDel = (List<EntrustItem>) aObj[1];
				if (lAdd.size() > 0) {
					li_my.addAll(0, lAdd);
				}
				if (lDel.size() > 0) {
					li_my.removeAll(lDel);
				}
				if (myAdapter != null)
					myAdapter.notifyDataSetChanged();
				mListener.onMyQuestionChange(manMy.TotalCount);
				// Clearing the flag re-enables timer updates and RefreshList.
				mRefreshList = false;
				break;
			default:
				break;
			}
			processDialog.dismiss();
		}
	};

	private void hideInput() {
		Util.hideSoftInput(mActivity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_Login) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle resultData = data.getExtras();
				boolean isLogined = resultData.getBoolean("isLogined", false);
				// After a successful login, reloads page 1 on a worker thread and sets
				// MainTab.RefreshTab.
				if (isLogined) {
					isSearching = true;
					Thread thread = new Thread(my_run);
					thread.start();
					hideInput();
					MainTab.RefreshTab = true;
				}
			}
		} else if (requestCode == RC_Add) {
			if (resultCode == Activity.RESULT_OK) {
				doSearch("");
			}
		} else if (requestCode == RC_Reg) {
			if (resultCode == Activity.RESULT_OK) {
				openLogin();
			}
		} else if (requestCode == RC_View) {
			// Runs whatever result code the detail screen returns.
			refreshItem(mSelectPNo);
		}
	}

	private void refreshItem(int pno) {
		// Clears the new flag only on the first item whose entrust number matches.
		for (EntrustItem item : li_my) {
			if (item.getEntrustPNo() == pno) {
				item.setNewFlag(0);
				break;
			}
		}
		if (myAdapter != null)
			myAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the timer update labels only while the fragment is resumed.
		mIsView = true;
		if (mActivity.getApplicationContext() == null)
			return;
		if (appState.getPNo() > 0) {
			llLogin.setVisibility(View.GONE);
			Thread tRefreshCommentCount = new Thread(refreshCommentCount);
			tRefreshCommentCount.start();
			// Once a load has finished or one is running, only recomputes times; otherwise starts
			// the first load.
			if (mLoad_My || isSearching) {
				RefreshTimeView(li_my);
			} else {
				Thread tAll = new Thread(my_run);
				tAll.start();
			}
		} else {
			llLogin.setVisibility(View.VISIBLE);
			int nScore = appState.getRegisterScore();
			if (nScore > 0) {
				// Newlines become <br /> because Html.fromHtml ignores raw line breaks; the score
				// is inserted in red into the format string.
				tvLoginRemark
						.setText(Html.fromHtml(String
								.format(getText(R.string.login_remark)
										.toString().replace("\n", "<br />"),
										"<font color='red'>" + nScore
												+ "</font>")));
				tvLoginRemark.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsView = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Always fetches page 1. On success it replaces li_my, applies the server clock and computes
	 * times before posting Msg_LoadMy, then saves the raw XML as history under type 9001 on
	 * another thread. On failure it reads that history; one cached item or none counts as no data
	 * and yields an empty list plus Msg_Error.
	 */
	Runnable my_run = new Runnable() {
		public void run() {

			try {
				pageIndex_My = 1;
				int nPostUserID = appState.getPNo();
				ResultData result = manMy.getUserEntrustList(nPostUserID,
						pageIndex_My);
				if (result.isSucc()) {
					li_my = Collections.synchronizedList((List<EntrustItem>) result
							.getData());
					SetCurrentTime(manMy.CurrentTime);
					refreshLostTime(li_my);
					handler.sendEmptyMessage(Msg_LoadMy);
					SaveHistoryThread tSave = new SaveHistoryThread(mActivity,
							nPostUserID, 9001,
							result.getXml());
					tSave.start();
				} else {
					li_my = Collections
							.synchronizedList(getHistory(nPostUserID,
									9001));
					if (li_my == null || li_my.size() <= 1) {
						li_my = Collections
								.synchronizedList(new ArrayList<EntrustItem>());
						handler.sendEmptyMessage(Msg_Error);
						isSearching = false;
					} else {
						Message msg = new Message();
						msg.obj = true;
						msg.what = Msg_LoadMy;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception ex) {
				isSearching = false;
				ex.printStackTrace();
				handler.sendEmptyMessage(Msg_Error);
			}
		}
	};

	public void reLoad() {
		// The progress dialog is shown before search, which returns early when nobody is logged
		// in.
		processDialog.show();
		search();
	}

	public void reLoadInThread() {
		// Unlike search, this leaves isSearching and the loading panel untouched.
		Thread thread = new Thread(my_run);
		thread.start();
	}

	public void RefreshList() {
		// Reloads only after a first load has finished and while no load or diff is running.
		if (!mLoad_My || isSearching || mRefreshList)
			return;
		reLoadInThread();
	}

	/**
	 * Requests pageIndex_My + 1 and increments it only on success: with page 1 loaded it requests
	 * 2 and the index becomes 2. The finally block clears mLoadMore_My even when the fetch throws.
	 */
	Runnable run_LoadMyMore = new Runnable() {
		public void run() {
			try {
				int nPostUserID = appState.getPNo();
				ResultData result = manMy.getUserEntrustList(nPostUserID,
						pageIndex_My + 1);
				if (result.isSucc()) {
					pageIndex_My = pageIndex_My + 1;

					Message msg = new Message();
					msg.what = Msg_LoadMyMore;
					msg.obj = result.getData();
					handler.sendMessage(msg);
				} else
					handler.sendEmptyMessage(Msg_Error);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				mLoadMore_My = false;
			}
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling stops at the last row with the footer present, the next page loads;
			// with no footer but fewer items than the total, the footer is added again.
			if (scrollState == SCROLL_STATE_IDLE) {
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (lvMy.getFooterViewsCount() > 0) {
						if (mLoadMore_My)
							return;
						mLoadMore_My = true;
						Thread thread = new Thread(run_LoadMyMore);
						thread.start();
					}
					if (lvMy.getFooterViewsCount() < 1
							&& li_my.size() < manMy.TotalCount) {
						lvMy.removeFooterView(foot);
						lvMy.addFooterView(foot);
					}

				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Forwards each scroll event to lvMy's own onScroll.
			lvMy.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	};


	/**
	 * Joins each loaded entrust number with a trailing comma; items 12 and 15 give "12,15,".
	 */
	Runnable refreshCommentCount = new Runnable() {
		@Override
		public void run() {
			try {
				String EntrustPNos = "";
				if (li_my != null && li_my.size() > 0) {
					for (int i = 0; i < li_my.size(); i++) {
						EntrustPNos += li_my.get(i).getEntrustPNo() + ",";
					}
				}
				if (EntrustPNos.trim().length() >= 1
						&& EntrustPNos.endsWith(","))
					EntrustPNos.substring(0, EntrustPNos.length() - 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Fetches page 1 and diffs it against li_my by entrust number. Page items not in li_my go into
	 * lAdd, and any of the first 10 li_my items missing from the page go into lDel; add(0, ...)
	 * reverses both orders. Example: li_my 5,4,3 and page 6,5,4 give lAdd [6] and lDel [3].
	 */
	Runnable refresh_run = new Runnable() {
		public void run() {
			try {
				// Set first so the timer skips recomputation while li_my is being compared.
				mRefreshList = true;
				int nPostUserID = appState.getPNo();
				int pageIndex = 1;
				ResultData result = manMy.getUserEntrustList(nPostUserID,
						pageIndex);
				if (result.isSucc()) {
					boolean bFind;
					List<EntrustItem> lNew = (List<EntrustItem>) result
							.getData();
					List<EntrustItem> lAdd = new ArrayList<EntrustItem>();
					for (EntrustItem li_new : lNew) {
						bFind = false;
						int nPKID = li_new.getEntrustPNo();
						for (EntrustItem li : li_my) {
							if (li.getEntrustPNo() == nPKID) {
								bFind = true;
								break;
							}
						}
						if (!bFind) {
							lAdd.add(0, li_new);
						}
					}
					List<EntrustItem> lDel = new ArrayList<EntrustItem>();
					int index = 0;
					for (EntrustItem li : li_my) {
						bFind = false;
						int nPKID = li.getEntrustPNo();
						for (EntrustItem li_new : lNew) {
							if (li_new.getEntrustPNo() == nPKID) {
								bFind = true;
								break;
							}
						}
						if (!bFind) {
							lDel.add(0, li);
						}
						index++;
						if (index >= 10)
							break;
					}

					Object[] aObj = { lAdd, lDel };
					Message msg = new Message();
					msg.obj = aObj;
					msg.what = Msg_RefreshList;
					handler.sendMessage(msg);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				mRefreshList = false;
			}
		}
	};

	@Override
	public void onRefresh() {
		pageIndex_My = 1;
		Thread tMy = new Thread(my_run);
		tMy.start();
	}
}
