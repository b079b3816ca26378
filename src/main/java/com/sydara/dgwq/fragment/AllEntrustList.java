/*
 * Shows a paged list of entrust items in a pull-to-refresh list, fetching each page with
 * EntrustSystem on short-lived background threads. Each thread posts its result to the handler,
 * which changes li_all and the adapter on the UI thread. A first load comes from creating the
 * view, from onResume or from a pull, and falls back to a locally saved copy when the request
 * fails. Further pages come from the footer or from scrolling to the end, up to ten pages.
 * RefreshList merges the newest first page into the list. A timer advances a clock every ten
 * seconds so the relative post times keep changing.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.EntrustDetail;
import com.sydara.dgwq.activitys.Login;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the CustomListView pull listener: onRefresh restarts paging at page one.
 */
public class AllEntrustList extends Fragment implements CustomListView.OnRefreshListener {

	/**
	 * Message codes read by the handler's switch; Msg_Error also comes from failed first loads and
	 * failed load-more requests.
	 */
	private static final int Msg_LoadAll = 0x01;
	private static final int Msg_Error = -0x01;
	private static final int Msg_RefreshTime = 1000; // 刷新时间
	private static final int Msg_RefreshList = 1001; // 刷新列表
	private static final int Msg_RefreshComment = 1002; // 刷新评论

	// 控件
	private CustomListView lvAll = null;
	private LinearLayout llLoading;
	private View foot;
	private View header_all;
	private ProgressDialog processDialog;

	// 数据
	private EntrustSystem manAll;	
	/**
	 * Shared by the UI thread and the refresh_run thread, which iterates it; the handler changes
	 * it in place, so the adapter keeps the same list object.
	 */
	private List<EntrustItem> li_all = Collections.synchronizedList(new ArrayList<EntrustItem>());
	private String SearchKeys = "";
	/**
	 * The last page merged into li_all; it is set to 1 for a full reload and grows only after a
	 * successful load-more.
	 */
	private int pageIndex_All = 1;

	private final int Msg_LoadAllMore = 0x65;

	// 返回标示
	private final int RC_View = 0x01;
	private final int RC_Login = 0x02;
	private final int RC_Add = 0x03;
	private final int RC_Reg = 0x04;

	private boolean isSearching = false;

	private EntrustListAdapter allAdapter;

	private String All_Last_SearchKeys = " ";
	/**
	 * Copied from manAll on each full load and passed to ViewEntrust.
	 */
	private String All_KeyPattern = "";
	private MyApp appState;
	
	private SharedPreferences sharePre;

	private FragmentActivity mActivity;

	private Timer timer;
	/**
	 * Reference time for the relative post-time text; it is taken from the server when one is
	 * given, and the timer moves it on between loads.
	 */
	private long mCurrentTime = new Date().getTime(); // 记录当前时间

	private boolean mLoadMore_All = false; // 加载更多
	private boolean mLoad_All = false; // 是否加载全部
	private boolean mSearching_All = false; // 是否正在搜索

	private boolean mRefreshList = false; // 是否正在刷新列表

	private boolean mIsView = false; // false 表示当前Fragment没有显示、true表示当前Fragment显示
	private int mSelectPNo = 0; // 查看详情时赋值，在onActivityResult中使用

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host activity does not implement RefreshListener, the cast fails and
			// mListener is left unset.
			mListener = (RefreshListener) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		appState = (MyApp) mActivity.getApplicationContext();

		manAll = new EntrustSystem();
		processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("数据获取中...");

		sharePre = mActivity.getSharedPreferences("WorkerRight",
				Activity.MODE_PRIVATE);

		// 加载
		LayoutInflater lf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer row serves as the load-more button; it is shown only while more items remain
		// on the server.
		foot = lf.inflate(R.layout.list_more, null, false);
		
		LayoutInflater header = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		header_all = header.inflate(R.layout.search_list_header, null, false);
		header_all.setFocusable(false);
		header_all.setClickable(false);

		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is cleared by the handler after Msg_LoadAllMore, or by other_LoadMore
				// itself when the request fails.
				if (mLoadMore_All)
					return; // 当前线程还在加载数据
				mLoadMore_All = true;
				processDialog.show();
				Thread thread = new Thread(other_LoadMore);
				thread.start();
			}
		});

		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// Adds the same ten seconds as the timer period, so a post shown as 20 seconds old
				// reads as 30 seconds one tick later.
				mCurrentTime += 10 * 1000;
				// 当前Fragment显示并且没有更新UI时才刷新
				if (mIsView && !mLoadMore_All && !mRefreshList) {
					// The text is rebuilt on the UI thread when the handler receives
					// Msg_RefreshTime. It is skipped while a load-more or list refresh is
					// running, so that work does not overlap with those changes to li_all.
					handler.sendEmptyMessage(Msg_RefreshTime);
				}
			}
		}, 10 * 1000, 10 * 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_all_entrust,
				container, false);
		llLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);
		lvAll = (CustomListView) rootView.findViewById(R.id.lvAll);

		lvAll.setonRefreshListener(this);
		lvAll.setOnScrollListener(scrollListener);

		lvAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is not an item and is skipped; the other positions are shifted down
				// by one, so a click on position 3 opens li_all index 2.
				if (arg2 < 1) {
					return;
				}
				int pos = arg2 - 1;
				if (li_all != null && !li_all.isEmpty() && pos < li_all.size()) {
					// This is reached only when the adapter reports fewer rows than li_all holds;
					// a load-more is then started instead of opening a detail.
					if (pos >= allAdapter.getCount()) {
						// 加载更多
						if (lvAll.getFooterViewsCount() > 0 && !mLoadMore_All) {
							mLoadMore_All = true;
							processDialog.show();
							Thread thread = new Thread(other_LoadMore);
							thread.start();
							lvAll.clearFocus();
						}
					} else {
						EntrustItem item = li_all.get(pos);
						if (item != null) {
							mSelectPNo = item.getEntrustPNo();
							ViewEntrust(item.getEntrustPNo(), All_KeyPattern,
									false);
						}
					}
				}
			}
		});

		// When the view is built again while data is still held, the data is reused instead of
		// fetched again.
		if (li_all.size() < 1 && !mSearching_All) {
			search();
		} else {
			if (li_all.size() < manAll.TotalCount) {
				// The footer is always removed before it is added, so it never appears twice.
				lvAll.removeFooterView(foot);
				lvAll.addFooterView(foot);
			} else {
				// 当前加载的数据总数大于等于了总条数
				lvAll.removeFooterView(foot);
			}

			allAdapter = new EntrustListAdapter(mActivity, li_all);
			allAdapter.setShowLostTime(false);
			lvAll.setAdapter(allAdapter);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer so it no longer posts ticks after the fragment is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	private void search() {
		// 开始加载进度条
		llLoading.setVisibility(View.VISIBLE);
		Thread tAll = new Thread(other_run);
		tAll.start();
	}

	private void openLogin() {
		Intent intent = new Intent(mActivity, Login.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Login);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}

	// 刷新所有时间信息
	private void RefreshTimeView(List<EntrustItem> list) {
		if (list != null && list.size() >= 1) {
			for (int index = 0; index < list.size(); index++) {
				EntrustItem item = list.get(index);
				// Items with no post time (zero or less) get empty text instead of a relative
				// time.
				if (item.getPostTime() > 0) {
					item.setCustomPostTime(Util.getTimeText(item.getPostTime(),
							mCurrentTime));
				} else {
					item.setCustomPostTime("");
				}
			}
		}
	}

	// 跳转到问题详情
	private void ViewEntrust(int nPKID, String strKeyPattern, boolean isMy) {
		Bundle bundle = new Bundle();
		// Only the item number reaches the detail screen, under the key "pno"; the other two
		// arguments are not put in the bundle.
		bundle.putInt("pno", nPKID);

		Intent intent = new Intent(mActivity, EntrustDetail.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_View);
		mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// This runs only when scrolling stops with the last row visible.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (pageIndex_All >= 10) {
						Toast.makeText(mActivity, "只能看前10页的问题", Toast.LENGTH_SHORT)
								.show();
					}

					// If the footer is shown, reaching the end loads the next page without the
					// progress dialog.
					if (lvAll.getFooterViewsCount() > 0) {// 存在加载更多选项
						if (mLoadMore_All)
							return; // 当前线程还在加载数据
						mLoadMore_All = true;
						Thread thread = new Thread(other_LoadMore);
						thread.start();
					}

					// The footer is brought back when it is missing but items remain and fewer
					// than 10 pages are loaded; for example, 20 of 45 items on page 2 adds it.
					if (lvAll.getFooterViewsCount() < 1
							&& li_all.size() < manAll.TotalCount
							&& pageIndex_All < 10) {
						// 添加加载更多选项，并且不是最后一条数据
						lvAll.removeFooterView(foot);
						lvAll.addFooterView(foot);
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lvAll.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	};

	private void doSearch(String strKeys) {
		// 正在搜索时不重复执行
		if (isSearching)
			return;

		isSearching = true;
		processDialog.show();
		// The reload starts again from page one; Msg_LoadAll then replaces the whole list.
		pageIndex_All = 1;
		Thread tAll = new Thread(other_run);
		tAll.start();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_LoadAll:
				All_Last_SearchKeys = SearchKeys;
				All_KeyPattern = manAll.KeyPattern;
				// Server time overrides the local clock only when positive (see SetCurrentTime).
				SetCurrentTime(manAll.CurrentTime);

				if (msg.obj != null) {
					setList((List<EntrustItem>) msg.obj);
				}

				if (li_all.size() < manAll.TotalCount) {
					lvAll.removeFooterView(foot);
					lvAll.addFooterView(foot);
				} else {
					lvAll.removeFooterView(foot);
				}

				if (allAdapter == null) {
					allAdapter = new EntrustListAdapter(mActivity, li_all);
					allAdapter.setShowLostTime(false);
					lvAll.setAdapter(allAdapter);
				} else {
					allAdapter.notifyDataSetChanged();
				}

				// Marks that a first load finished, even one taken from the saved copy; onResume
				// and RefreshList both check this.
				mLoad_All = true;

				// 更新所有问题数
				mListener.onAllQuestionChange(manAll.TotalCount);

				llLoading.setVisibility(View.GONE);
				lvAll.onRefreshComplete();

				// arg1 is 1 only when other_run used the saved copy because the request failed.
				boolean isHistory = msg.arg1 == 1;
				if (isHistory) {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.history_msg),
							Toast.LENGTH_SHORT).show();
				}

				break;

			case Msg_LoadAllMore:
				List<EntrustItem> entrustMore = (List<EntrustItem>) msg.obj;
				// The first load-more guard is cleared so the user can try again.
				if (entrustMore == null) {
					mLoadMore_All = false; // 请求数据失败
					break;
				}

				li_all.addAll(entrustMore);
				allAdapter.notifyDataSetChanged();

				// 更新所有问题数
				mListener.onAllQuestionChange(manAll.TotalCount);

				// For example, after page 10 the footer goes away even if TotalCount says more
				// items remain.
				if (li_all.size() >= manAll.TotalCount || pageIndex_All >= 10) {
					lvAll.removeFooterView(foot);
				}

				SetCurrentTime(manAll.CurrentTime);

				mLoadMore_All = false;

				break;

			case Msg_Error:
				// A failed first load sends an empty list, so the old items are cleared; load-more
				// failures send no object, so the list is kept.
				if (msg.obj != null) {
					setList((List<EntrustItem>) msg.obj);
				}
				llLoading.setVisibility(View.GONE);

				lvAll.onRefreshComplete();

				try {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
				}

				if (allAdapter != null) {
					allAdapter.notifyDataSetChanged();
				}

				break;

			case Msg_RefreshList:

				Object[] aObj = (Object[]) msg.obj;

				List<EntrustItem> lAdd = (List<EntrustItem>) aObj[0];
				List<EntrustItem> lDel = (List<EntrustItem>) aObj[1];

				if (lAdd.size() > 0) {

					List<EntrustItem> temp = new ArrayList<EntrustItem>();
					// This check runs again on the UI thread because li_all may have changed since
					// refresh_run compared it; items already present are not added a second time.
					for (EntrustItem li : lAdd) {
						boolean find = false;
						int pkid = li.getEntrustPNo();
						for (EntrustItem liOld : li_all) {
							if (pkid == liOld.getEntrustPNo()) {
								find = true;
								break;
							}
						}
						if (!find) {
							temp.add(li);
						}
					}

					if (temp.size() > 0)
						li_all.addAll(0, temp);
				}

				if (lDel.size() > 0) {
					// lDel holds the same instances that were taken from li_all, so each one
					// removes its own entry.
					li_all.removeAll(lDel);
				}

				if (allAdapter != null) {
					allAdapter.notifyDataSetChanged();
				}

				mListener.onAllQuestionChange(manAll.TotalCount);

				break;

			case Msg_RefreshTime:
				// There is no break here, so after the times are rebuilt the adapter is told to
				// redraw, just as for Msg_RefreshComment.
				RefreshTimeView(li_all);
			case Msg_RefreshComment:
				if (allAdapter != null)
					allAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}

			// Runs after every message, including timer ticks, so the progress dialog is closed
			// whatever the message.
			isSearching = false;
			processDialog.dismiss();
		}
	};

	private void SetCurrentTime(long time) {
		// A time of zero or less keeps the locally advanced clock.
		if (time > 0)
			mCurrentTime = time;
	}

	private void setList(List<EntrustItem> list) {
		// The list is cleared and refilled, not replaced, so the adapter that holds li_all sees
		// the new items.
		if (li_all != null) {
			li_all.clear();
			li_all.addAll(list);
		} else
			li_all = Collections.synchronizedList(list);
	}

	// 获取缓存数据
	private List<EntrustItem> getHistory(int dataID, int dataType) {
		List<EntrustItem> list = null;
		DatabaseManager db = new DatabaseManager(mActivity);
		// Reads the XML saved by SaveHistoryThread under the same id and type, then parses it with
		// EntrustSystem.
		String xml = db.getHistoryDataXml(dataID, dataType);
		list = manAll.readListXML(xml);
		return list;
	}

	Runnable other_run = new Runnable() {

		@Override
		public void run() {

			try {
				// While this is set, onCreateView and onResume do not start a second first load.
				mSearching_All = true;

				ResultData result = manAll.getEntrustList(pageIndex_All);

				if (result.isSucc()) {
					Message msg = new Message();
					msg.obj = result.getData();
					msg.what = Msg_LoadAll;

					handler.sendMessage(msg);

					// 创建一个线程保存历史数据
					SaveHistoryThread tSave = new SaveHistoryThread(
							mActivity, 0, 9002,
							result.getXml());
					tSave.start();

				} else {
					// 获取历史数据
					List<EntrustItem> list = getHistory(0, 9002);

					// A saved copy with fewer than two items counts as no copy, and the list is
					// cleared through Msg_Error.
					if (list == null || list.size() <= 1) {
						Message msg = new Message();
						msg.obj = new ArrayList<EntrustItem>();
						msg.what = Msg_Error;

						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.obj = list;
						msg.arg1 = 1;
						msg.what = Msg_LoadAll;

						handler.sendMessage(msg);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = new ArrayList<EntrustItem>();
				msg.what = Msg_Error;
				handler.sendMessage(msg);
			} finally {
				mSearching_All = false;
			}
		}
	};

	Runnable other_LoadMore = new Runnable() {
		@Override
		public void run() {

			try {

				ResultData result = manAll.getEntrustList(pageIndex_All + 1);

				if (result.isSucc()) {
					// The page count goes up only on success, so a failed request tries the same
					// page next time.
					pageIndex_All += 1;

					Message msg = new Message();
					msg.what = Msg_LoadAllMore;
					msg.obj = result.getData();
					handler.sendMessage(msg);
				} else {
					mLoadMore_All = false;
					handler.sendEmptyMessage(Msg_Error);
				}

			} catch (Exception e) {
				e.printStackTrace();
				mLoadMore_All = false;
				handler.sendEmptyMessage(Msg_Error);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RC_Login:
			break;
		case RC_View:
			// mSelectPNo was set when the detail was opened; the new flag is cleared on that item
			// when the user comes back.
			refreshItem(mSelectPNo);
			break;

		case RC_Add:
			if (resultCode == Activity.RESULT_OK) {
				// A successful add reloads the list from page one.
				doSearch(SearchKeys);
			}
			break;

		case RC_Reg:
			if (resultCode == Activity.RESULT_OK) {
				openLogin();
			}
			break;
		default:
			break;
		}
	}

	private void refreshItem(int pno) {
		for (EntrustItem item : li_all) {
			if (item.getEntrustPNo() == pno) {
				item.setNewFlag(0);
				break;
			}
		}
		if (allAdapter != null)
			allAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

		mIsView = true;

		if (mActivity.getApplicationContext() != null) {
			// Runs a first load if none has finished and none is running; otherwise it only
			// rebuilds the time texts, since the clock may have moved while the fragment was
			// hidden.
			if (!mLoad_All && !mSearching_All) {
				Thread tAll = new Thread(other_run);
				tAll.start();
			} else {
				RefreshTimeView(li_all);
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

	public void RefreshList() {

		// Runs only after a first load and never in parallel with another refresh; the timer also
		// skips ticks while this flag is set.
		if (mLoad_All && !mRefreshList) {
			Thread t = new Thread(refresh_run);
			t.start();
		}
	}

	Runnable refresh_run = new Runnable() {
		@Override
		public void run() {

			try {

				mRefreshList = true;

				int pageIndex = 1;

				// Always fetches page one, whatever pageIndex_All is, and compares it with li_all.
				ResultData result = manAll.getEntrustList(pageIndex);

				if (result != null && result.isSucc()) {
					List<EntrustItem> lNew = (List<EntrustItem>) result
							.getData();

					// Items on the new page whose number is not yet in li_all.
					List<EntrustItem> lAdd = new ArrayList<EntrustItem>();

					for (EntrustItem li_new : lNew) {
						boolean bFind = false;
						int nPKID = li_new.getEntrustPNo();
						for (EntrustItem li : li_all) {
							if (li.getEntrustPNo() == nPKID) {
								bFind = true;
								break;
							}
						}
						if (!bFind) {
							lAdd.add(li_new);
						}
					}

					// Only the first 10 items of li_all are checked; any of them missing from the
					// new page is removed. For example, if item 3 is missing it is dropped, while
					// items after the tenth are kept.
					List<EntrustItem> lDel = new ArrayList<EntrustItem>();
					int index = 0;
					for (EntrustItem li : li_all) {
						boolean bFind = false;
						int nPKID = li.getEntrustPNo();
						for (EntrustItem li_new : lNew) {
							if (li_new.getEntrustPNo() == nPKID) {
								bFind = true;
								break;
							}
						}

						if (!bFind) {
							lDel.add(li);
						}

						index++;
						if (index >= 10) {
							break;
						}
					}

					Object[] aObj = { lAdd, lDel };

					Message msg = new Message();
					msg.obj = aObj;
					msg.what = Msg_RefreshList;

					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mRefreshList = false;
			}
		}
	};

	/**
	 * Told the server's total count after each load, load-more and merge.
	 */
	private RefreshListener mListener;

	@Override
	public void onRefresh() {
		// A pull always reloads page one; Msg_LoadAll then ends the pull animation.
		pageIndex_All = 1;
		Thread tAll = new Thread(other_run);
		tAll.start();
	}

}
