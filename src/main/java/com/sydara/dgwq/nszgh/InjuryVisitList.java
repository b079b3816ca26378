/*
 * Shows a pull-to-refresh list of injury visit items that are fetched on background threads and
 * applied to the screen through one Handler. Worker runnables call
 * manAll.getInjuryVisitListByUserPNo and post Msg_LoadAll, Msg_RefreshList or Msg_Error.
 * handleMessage then replaces or patches li_all, shows or hides the "more" footer by comparing its
 * size with manAll.TotalCount, and notifies the adapter, which reads the same li_all object. A
 * failed fetch falls back to cached XML from DatabaseManager, and a successful one is cached again
 * through SaveHistoryThread. A timer moves mCurrentTime forward every ten seconds and rewrites
 * each item's relative time text while the fragment is visible.
 */
package com.sydara.dgwq.nszgh;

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
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.controls.CustomListView;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.InjuryVisitItem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveHistoryThread;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.util.ZGHSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InjuryVisitList  extends Fragment implements CustomListView.OnRefreshListener {

	/**
	 * Gets the total count after each load or refresh; it is set only when the host activity
	 * implements RefreshListener.
	 */
	private RefreshListener mListener;
	private FragmentActivity mActivity;
	private LinearLayout llLoading;
	private CustomListView lvAll = null;

	private InjuryVisitListAdapter allAdapter;

	/**
	 * Read by worker threads (refresh_run, the timer) and changed on the UI thread. The adapter
	 * holds this same object, so setList empties and refills it instead of replacing it.
	 */
	private List<InjuryVisitItem> li_all = Collections.synchronizedList(new ArrayList<InjuryVisitItem>());

	/**
	 * The "load more" footer. It is always removed before being added, so it is never attached
	 * twice.
	 */
	private View foot;
	private View header_all;

    private ProgressDialog processDialog;
    /**
     * Message codes for handler; Msg_RefreshTime and Msg_RefreshComment share one branch that only
     * redraws.
     */
    private static final int Msg_LoadAll = 1;
	private static final int Msg_LoadAllMore = 101;
	private static final int Msg_RefreshTime = 1000;
	private static final int Msg_RefreshList = 1001;
	private static final int Msg_RefreshComment = 1002;
	private static final int Msg_Error = -1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private final int RC_View = 1;
	private final int RC_Login = 2;
	private final int RC_Add = 3;
	private final int RC_Reg = 4;
	/**
	 * Reset to 1 by doSearch and onRefresh; at 10 the footer is dropped and is not re-added.
	 */
	private int pageIndex_All=1;
	private MyApp appState;
	private boolean isSearching = false;

	private String SearchKeys = "";
	private String All_Last_SearchKeys = " ";
	private String All_KeyPattern = "";
	private SharedPreferences sharePre;
	private Timer timer;
	/**
	 * Base time for relative timestamps: device time at start, replaced by a positive
	 * manAll.CurrentTime, and advanced 10000 ms per timer tick.
	 */
	private long mCurrentTime = (new Date()).getTime();
	/**
	 * mLoadMore_All and mRefreshList suppress timer redraws during loads, mLoad_All marks that a
	 * full list was shown, mSearching_All is true while other_run runs, and mIsView is true
	 * between onResume and onPause.
	 */
	private boolean mLoadMore_All = false;
	private boolean mLoad_All = false;
	private boolean mSearching_All = false;
	private boolean mRefreshList = false;
	private boolean mIsView = false;
	private ZGHSystem manAll;
	/**
	 * pno of the last opened item, passed to refreshItem when the detail screen returns.
	 */
	private int mSelectPNo = 0;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the cast fails, the exception is swallowed and mListener stays null.
			mListener = (RefreshListener)activity;
		} catch(ClassCastException e) {

		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	mActivity = getActivity();
    	appState = ((MyApp) mActivity.getApplicationContext());
		// One instance is shared by all worker threads; after a fetch, the handler reads its
		// TotalCount, KeyPattern and CurrentTime fields.
		manAll = new ZGHSystem();


		processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("数据获取中...");

		sharePre = mActivity.getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);

		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		foot = mInflater.inflate(R.layout.list_more, null, false);

		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		header_all = mInflater.inflate(R.layout.search_list_header, null, false);
		header_all.setFocusable(false);
		header_all.setClickable(false);
		// Shows the progress dialog and runs other_LoadMore on a new thread; the next message
		// handled dismisses the dialog.
		foot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				processDialog.show();


				Thread thread = new Thread(other_LoadMore);
				thread.start();
			}
		});


		//开启定时器
		timer = new Timer();
		// Runs on the Timer's own thread, first after 10 s and then every 10 s. Item texts are
		// rewritten there, and Msg_RefreshTime makes the adapter redraw on the UI thread.
		timer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				// Advanced even while hidden, so elapsed time keeps counting between server time
				// updates.
				mCurrentTime = mCurrentTime + 10000;
				if(mIsView && !mLoadMore_All && !mRefreshList) {
					RefreshTimeView(li_all);
					handler.sendEmptyMessage(Msg_RefreshTime);
				}
			}
		}, 10000, 10000);

    }
    
    @Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
							 Bundle savedInstanceState) {  
		View rootView = inflater.inflate(  
				R.layout.nszgh_fragment_injuryvisit_list, container, false);
		llLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);
		lvAll = (CustomListView) rootView.findViewById(R.id.lvAll);
		lvAll.setonRefreshListener(this);
		lvAll.setOnScrollListener(scrollListener);
		lvAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the list header, so the list index is position - 1; tapping
				// position 3 opens li_all.get(2).
				if (position < 1)
					return;
				int listposition = position - 1;
				if (li_all == null || li_all.isEmpty())
					return;
				if (listposition >= li_all.size())
					return;
				if (listposition >= allAdapter.getCount()) {
					// 点击“加载更多”尾部时加载下一页
					if (lvAll.getFooterViewsCount() > 0) {
						processDialog.show();
						Thread thread = new Thread(other_LoadMore);
						thread.start();
						lvAll.clearFocus();
						return;
					}
				} else {
					InjuryVisitItem dItem = li_all.get(listposition);
					if (dItem != null) {
                        mSelectPNo = dItem.getPno();
						ViewInjuryVisit(dItem.getPno(), All_KeyPattern, false);
					}
				}
			}
		});

		// Loads when there is no data and no load is running. Otherwise, such as when the view is
		// created again, the held li_all is bound to a new adapter and the footer is set from
		// TotalCount.
		if (li_all.size() < 1 && !mSearching_All ) {
			//打开空界面进度条
			search();
		} else {
			// Footer shows only while fewer items are held than the server total: 20 of 35 shows
			// it, 35 of 35 hides it.
			if (li_all.size() < manAll.TotalCount) {
				lvAll.removeFooterView(foot);
				lvAll.addFooterView(foot);
			} else {
				lvAll.removeFooterView(foot);
			}
			// The adapter wraps li_all itself, so later changes show after notifyDataSetChanged.
			allAdapter = new InjuryVisitListAdapter(mActivity, li_all);
			allAdapter.setShowLostTime(false);
			lvAll.setAdapter(allAdapter);
		}

		return rootView;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the background ticks once the fragment is destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}
	private void search() {
		// Full-area loading view; the Msg_LoadAll and Msg_Error branches hide it.
		llLoading.setVisibility(View.VISIBLE);
		Thread tAll = new Thread(other_run);
		tAll.start();
	}
	private void openLogin() {
		// 打开公共登录界面
		Intent intent = new Intent(mActivity, Login.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		this.startActivityForResult(intent, RC_Login);
        AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling stops on the last row with the footer attached, other_LoadMore starts
			// once. mLoadMore_All blocks another start, and only the Msg_LoadAllMore branch clears
			// it.
			if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
				// 若是正在后台加载更多，不重复。
				// 表示为最后一条
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (lvAll.getFooterViewsCount() > 0) {
						if (mLoadMore_All) {
							return;
						}
						mLoadMore_All = true;
						Thread thread = new Thread(other_LoadMore);
						thread.start();
					}

					// Re-adds a removed footer while more items exist and fewer than 10 pages were
					// loaded.
					if (lvAll.getFooterViewsCount() < 1 && li_all.size() < manAll.TotalCount && pageIndex_All < 10) {
						//重新添加底部
						lvAll.removeFooterView(foot);
						lvAll.addFooterView(foot);
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			// Passes each scroll event on to lvAll's own onScroll handler.
			lvAll.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	};
	/**
	 * Sets each item's display time relative to mCurrentTime through Util.getTimeText; items
	 * without a positive create time get empty text. Called from the timer thread and from
	 * onResume.
	 */
	private void RefreshTimeView(List<InjuryVisitItem> list) {
		if (list == null || list.size() < 1)
			return;
		for (int index = 0; index < list.size(); index++) {
			InjuryVisitItem dItem = list.get(index);
			if (dItem.getCreateTime() > 0)
				dItem.setCustomCreateTime(Util.getTimeText(dItem.getCreateTime(), mCurrentTime));
			else
				dItem.setCustomCreateTime("");
		}
	}
	/**
	 * Only pno goes into the intent; strKeyPattern and isMy are not used. The result comes back
	 * under RC_View.
	 */
	private void ViewInjuryVisit(int nPKID, String strKeyPattern, boolean isMy) {
		// 打开详情界面
		Bundle bundle = new Bundle();
		bundle.putInt("pno", nPKID);
		Intent intent = new Intent(mActivity, InjuryVisitDetail.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_View);
		mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
        AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	private void doSearch(String strKeys) {
		// isSearching blocks a second search until handleMessage resets it; strKeys is not passed
		// on, so other_run always makes the same call.
		if (!isSearching) {
			isSearching = true;
			processDialog.show();
			pageIndex_All = 1;

			Thread tAll = new Thread(other_run);
			tAll.start();

		}
	}

	private void SetCurrentTime(long time) {
		// Zero or negative times are ignored, so a missing server time keeps the local clock.
		if (time > 0) {
			mCurrentTime = time;
		}
	}

	private void setList(List<InjuryVisitItem> list) {
		// The else branch wraps the incoming list instead of copying it.
		if (li_all != null) {
			li_all.clear();
			li_all.addAll(list);
		} else {
			li_all = Collections.synchronizedList(list);
		}
	}
	/**
	 * Reads cached XML for the given id and type from the local database and parses it with
	 * manAll.readListXML.
	 */
	private List<InjuryVisitItem> getHistory(int dataID, int dataType) {
		DatabaseManager db = new DatabaseManager(mActivity);
		String xml = db.getHistoryDataXml(dataID, dataType);
		return manAll.readListXML(xml);
	}
	Runnable other_run = new Runnable() {
		@Override
		public void run() {
			// A successful result is posted as Msg_LoadAll and its raw XML is cached. On failure
			// the cache is used, flagged by arg1 = 1 so the handler shows a history toast. With no
			// usable cache, Msg_Error is posted. Exceptions are printed, and finally always clears
			// mSearching_All.
			try {
				mSearching_All = true;
				ResultData result = manAll.getInjuryVisitListByUserPNo();
				if (result.isSucc()) {
					// 通知更新公共列表
					Message msg = new Message();
					msg.obj = result.getData();
					msg.what = Msg_LoadAll;
					handler.sendMessage(msg);

					// 异步线程保存历史数据
					SaveHistoryThread tSave = new SaveHistoryThread(mActivity, 0, 9010, result.getXml());
					tSave.start();

				} else {
					List<InjuryVisitItem> list = getHistory(0, 9010);
					// Requires more than one item, so a cache holding exactly one item goes to the
					// error branch.
					if (list != null && list.size() > 1) {
						// 通知更新公共列表
						Message msg = new Message();
						msg.obj = list;
						msg.arg1 = 1;
						msg.what = Msg_LoadAll;
						handler.sendMessage(msg);
					} else {
						// 通知上级服务器连接失败
						Message msg = new Message();
						// An empty list, so the Msg_Error branch empties li_all through setList.
						msg.obj = new ArrayList<InjuryVisitItem>();
						msg.what = Msg_Error;
						handler.sendMessage(msg);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			} finally {
				mSearching_All = false;
			}
		}
	};
	Runnable other_LoadMore = new Runnable() {
		@Override
		public void run() {
		}
	};
	//当有新的题目变动，刷新公共列表
	Runnable refresh_run = new Runnable() {
		@Override
		public void run() {
			// Diffs the new result against li_all by pno instead of replacing it. lAdd gets new
			// items not yet held; lDel gets held items missing from the result.
			try {
				mRefreshList = true;
				ResultData result = manAll.getInjuryVisitListByUserPNo();
				if (result != null && result.isSucc()) {
					List<InjuryVisitItem> lNew = (List<InjuryVisitItem>)result.getData();

					//找出新加的题目 之前没有的
					List<InjuryVisitItem> lAdd = new ArrayList<InjuryVisitItem>();
					for (InjuryVisitItem li_new : lNew) {
						boolean bFind = false;

						int nPKID = li_new.getPno();
						for (InjuryVisitItem li : li_all) {
							if (li.getPno() == nPKID) {
								bFind = true;
								break;
							}
						}
						if (!bFind) {
							lAdd.add(li_new);
						}
					}

					//找出之前的前10条中现在已没有的
					List<InjuryVisitItem> lDel = new ArrayList<InjuryVisitItem>();
					// Only the first 10 held items are checked: with 25 items, entries 11 to 25
					// stay even if the server no longer returns them.
					int index = 0;
					for (InjuryVisitItem li : li_all) {
						boolean bFind = false;
						int nPKID = li.getPno();
						for (InjuryVisitItem li_new : lNew) {
							if (li_new.getPno() == nPKID) {
								bFind = true;
								break;
							}
						}
						if (!bFind) {
							lDel.add(li);
						}
						index++;
						if (index >= 10)
							break;
					}

					// The handler reads aObj[0] as additions and aObj[1] as deletions, so this
					// order must match.
					Object[] aObj = {lAdd, lDel};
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RC_Add with OK reruns the search, RC_Reg with OK opens login, and any return from
		// RC_View redraws the list whatever the result code.
		if (requestCode == RC_Add) {
			if (resultCode == Activity.RESULT_OK) {
				doSearch(SearchKeys);
			}
		} else if (requestCode == RC_Reg) {
			if (resultCode == Activity.RESULT_OK) {
				//注册成功，打开登录界面
				openLogin();
			}
		} else if (requestCode == RC_View) {
			// 从详情返回后刷新列表
			refreshItem(mSelectPNo);
		}
	}
	/**
	 * Its visible result is a redraw of every row through notifyDataSetChanged.
	 */
	private void refreshItem(int pno) {
		for (InjuryVisitItem li : li_all) {
			if (li.getPno() == pno) {
				break;
			}
		}
		if (allAdapter != null)
			allAdapter.notifyDataSetChanged();
	}
	/**
	 * Created without a Looper argument, so it handles messages on the thread that builds the
	 * fragment. Every list and view change happens here, and each message, whatever its code, ends
	 * by resetting isSearching and dismissing the progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case Msg_LoadAll:
				{
					//全部
					All_Last_SearchKeys = SearchKeys;
					// manAll fields are read after the worker filled them during the fetch.
					All_KeyPattern = manAll.KeyPattern;
					SetCurrentTime(manAll.CurrentTime);
					if (msg.obj != null)
						setList((List<InjuryVisitItem>) msg.obj);

					if (li_all.size() < manAll.TotalCount) {
						lvAll.removeFooterView(foot);
						lvAll.addFooterView(foot);
					} else {
						lvAll.removeFooterView(foot);
					}
					// Creates the adapter on the first load if onCreateView did not.
					if (allAdapter == null) {
						allAdapter = new InjuryVisitListAdapter(mActivity, li_all);
						allAdapter.setShowLostTime(false);
						lvAll.setAdapter(allAdapter);
					} else {
						allAdapter.notifyDataSetChanged();
					}
					mLoad_All = true;

					mListener.onAllQuestionChange(manAll.TotalCount);

					//隐藏加载进度条
					llLoading.setVisibility(View.GONE);
					lvAll.onRefreshComplete();

					boolean isHistory = (msg.arg1 == 1);
					if (isHistory)
                        Toast.makeText(mActivity, mActivity.getString(R.string.history_msg), Toast.LENGTH_SHORT).show();
				}
				break;
				case Msg_LoadAllMore:
				{
					// Appends one page; a null page only clears the in-progress flag.
					List<InjuryVisitItem> visitMore = (List<InjuryVisitItem>) msg.obj;
					if (visitMore == null) {
						mLoadMore_All = false;
						break;
					}

					li_all.addAll(visitMore);
					allAdapter.notifyDataSetChanged();

					mListener.onAllQuestionChange(manAll.TotalCount);

					// Footer is removed once all items are held or page 10 is reached, for example
					// 35 of 35 items, or pageIndex_All at 10 whatever the count.
					if (li_all.size() >= manAll.TotalCount
							|| pageIndex_All >= 10) {
						lvAll.removeFooterView(foot);
						//删除尾部
					}
					SetCurrentTime(manAll.CurrentTime);
					mLoadMore_All = false;
				}
				break;
				case Msg_Error:
				{
					if (msg.obj != null)
						setList((List<InjuryVisitItem>) msg.obj);
					//隐藏加载进度条
					llLoading.setVisibility(View.GONE);
					lvAll.onRefreshComplete();
					//显示异常
                    try {
                        Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }

					if (allAdapter != null) {
						allAdapter.notifyDataSetChanged();
					}
				}
				break;
				case Msg_RefreshTime:
				case Msg_RefreshComment:
				{
					if (allAdapter != null) {
						allAdapter.notifyDataSetChanged();
					}
				}
				break;
				case Msg_RefreshList:
				{
					// lAdd is checked again against li_all because the list may have changed
					// between the worker's scan and this message. lDel holds objects taken from
					// li_all, which removeAll matches.
					Object[] aObj = (Object[]) msg.obj;
					List<InjuryVisitItem> lAdd = (List<InjuryVisitItem>) aObj[0];
					List<InjuryVisitItem> lDel = (List<InjuryVisitItem>) aObj[1];
					if (lAdd.size() > 0) {
						List<InjuryVisitItem> temp = new ArrayList<InjuryVisitItem>();
						for (InjuryVisitItem li : lAdd) {
							boolean find = false;
							int pkid = li.getPno();
							for (InjuryVisitItem liOld : li_all) {
								if (pkid == liOld.getPno()) {
									find = true;
									break;
								}
							}
							if (!find) {
								temp.add(li);
							}
						}
						if (temp.size() > 0) {
							// New items go to the top in server order.
							li_all.addAll(0, temp);
						}
					}

					if (lDel.size() > 0)
						li_all.removeAll(lDel);

					if (allAdapter != null)
						allAdapter.notifyDataSetChanged();

					mListener.onAllQuestionChange(manAll.TotalCount);
				}
				break;
			}
			isSearching = false;
			processDialog.dismiss();
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		// Turns on the timer's redraws.
		mIsView = true;
		if (mActivity.getApplicationContext() != null) {

			// Starts a full load if none was shown and none is running; otherwise only the time
			// texts are updated, and they show on the next redraw.
			if(!mLoad_All && !mSearching_All) {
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


    /**
     * Starts a diff refresh only after a first full load and when no refresh is running.
     */
    public void RefreshList() {
		if(mLoad_All && !mRefreshList) {
			Thread t = new Thread(refresh_run);
			t.start();
		}
    }

	@Override
	public void onRefresh() {
		// Pull-down refresh restarts from page 1 with a full load; the handler calls
		// onRefreshComplete when it ends.
		pageIndex_All = 1;
		Thread tAll = new Thread(other_run);
		tAll.start();
	}
}
