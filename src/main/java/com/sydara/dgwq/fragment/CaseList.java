/*
 * Shows a paged list of case items fetched from CaseSystem on background threads, with all view
 * changes applied by a Handler on the UI thread. The first page comes from run(), which starts
 * when the view is created with no rows or on pull-to-refresh. Further pages come from
 * run_LoadMore, started by a footer click, a click past the last row, or scrolling to the bottom.
 * Worker threads post list changes to the handler and then send a message, so the rows are in
 * place before the message updates the views. data_list, pageIndex and dataSystem.TotalCount are
 * shared by the threads and the handler.
 */
package com.sydara.dgwq.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.DataContent;
import com.sydara.dgwq.controls.CustomListView;
import com.sydara.dgwq.listener.RefreshCountListener;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.CaseItem;
import com.sydara.dgwq.util.CaseSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.wradapter.CaseListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * run() loads the first page for both the initial load and onRefresh, so a pull-to-refresh
 * replaces the list instead of adding to it.
 */
public class CaseList extends Fragment implements Runnable,CustomListView.OnRefreshListener{

	private static final int MSG_ViewAd = 100;
	private View header_all;
	private LinearLayout llLoading;
	private CustomListView lvList;
	private CaseListAdapter dataAdapter;
	/**
	 * Wrapped as synchronized because refreshCommentCount reads it on a worker thread while the
	 * handler thread clears and fills it.
	 */
	private List<CaseItem> data_list = Collections
			.synchronizedList(new ArrayList<CaseItem>());

	private ProgressDialog processDialog;
	private FragmentActivity mActivity;

	private MyApp appState;

	private View foot;
	private SharedPreferences sharePre;

	/**
	 * The what codes handled by handler; GetData and Msg_Error also end the loading spinner and
	 * the refresh header.
	 */
	private final int GetData = 0;
	private final int Msg_LoadMore = 2;
	private final int Msg_Error = 10;
	private final int Msg_RefreshComment = 101;

	private RelativeLayout layoutAd2;

	/**
	 * The last page loaded successfully. Load-more asks for pageIndex + 1 and raises it only on
	 * success: after page 1, a failed request for page 2 leaves it at 1, so the next try asks for
	 * page 2 again.
	 */
	private int pageIndex = 1;

	private boolean mSearching_All=false;
	/**
	 * Lets only one load-more run at a time; it is set before the thread starts and cleared in
	 * run_LoadMore's finally, so a failed request does not block later ones.
	 */
	private boolean mLoadMore=false;

	private RefreshCountListener mListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// If the activity does not implement the listener, mListener stays null and the
			// handler skips the count callback.
			mListener = (RefreshCountListener) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = getActivity();
		appState = (MyApp) mActivity.getApplicationContext();
		dataSystem = new CaseSystem();
		processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("数据获取中...");
		sharePre = mActivity.getSharedPreferences("WorkerRight", 0);
		// The footer and header are inflated once here rather than per view, so the same footer
		// instance can be removed and re-added across view recreation.
		foot = LayoutInflater.from(mActivity)
				.inflate(R.layout.list_more, null, false);
		header_all = LayoutInflater.from(mActivity).inflate(
				R.layout.search_list_header, null, false);
		header_all.setFocusable(false);
		header_all.setClickable(false);
		foot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mLoadMore)
					return;
				mLoadMore=true;
				processDialog.show();
				Thread thread = new Thread(run_LoadMore);
				thread.start();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_case_list,
				container, false);
		llLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);

		lvList = (CustomListView) rootView.findViewById(R.id.lvList);

		lvList.setonRefreshListener(this);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// List positions are one ahead of adapter rows, so a position past the last row is
				// the footer. For example, with 10 rows, position 11 gives 10 >= 10 and triggers
				// load-more instead of opening an item.
				if (arg2 - 1 >= dataAdapter.getCount()) {
					if (lvList.getFooterViewsCount() > 0 && !mLoadMore) {
						mLoadMore=true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMore);
						thread.start();
						foot.clearFocus();
					}
					return;
				}

				CaseItem item = (CaseItem) dataAdapter
						.getSelectedItem(arg2 - 1);

				// Type 2 and the disabled comment and bottom bar flags go to DataContent along
				// with the case id.
				int DataType = 2;
				Bundle bundle = new Bundle();
				bundle.putInt("id", item.getId());
				bundle.putInt("dataType", DataType);
				bundle.putBoolean("ShowComment", false);
				bundle.putBoolean("ShowBottomBar", false);
				Intent intent = new Intent(mActivity,
						DataContent.class);
				intent.putExtras(bundle);
				startActivity(intent);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer is restored when it was dropped while rows remain unloaded; removing
				// it first keeps it from being added twice.
				if (lvList.getFooterViewsCount() < 1) {
					if(data_list.size() < dataSystem.TotalCount){
						lvList.removeFooterView(foot);
						lvList.addFooterView(foot);
					}
				} else {
					// 滚动到底部
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& view.getLastVisiblePosition() == view.getCount() - 1) {
						if(mLoadMore)
							return;
						mLoadMore=true;
						Thread thread = new Thread(run_LoadMore);
						thread.start();
					}
				}

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Scroll events are passed on to the list's own onScroll, since this listener
				// takes that slot.
				lvList.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}

		});


		// When the view is recreated with rows already present, the adapter is rebuilt on the
		// existing list instead of fetching again.
		if (data_list.size() < 1&&!mSearching_All) {// 避免重复加载数据
			Thread thread = new Thread(this);
			thread.start();
			llLoading.setVisibility(View.VISIBLE);
		} else {
			if (data_list.size() < dataSystem.TotalCount) {
				lvList.removeFooterView(foot);
				lvList.addFooterView(foot);
			} else {
				lvList.removeFooterView(foot);
			}
			dataAdapter = new CaseListAdapter(mActivity, data_list);
			dataAdapter.setShowComment(false);
			lvList.setAdapter(dataAdapter);
		}
		return rootView;
	}

	private CaseSystem dataSystem;

	@SuppressWarnings("unchecked")
	public void run() {
		try {
			sharePre.getInt("AREA_ID", 0);
			ResultData data = dataSystem.getDeviceCommonCaseList(pageIndex);
			if (data.isSucc()) {
				setList((List<CaseItem>) data.getData());

				// The raw XML is cached under id -1 and type 2031, the same key getHistory reads
				// when a later fetch fails.
				SaveHistoryThread tSave = new SaveHistoryThread(-1, 2031, data.getXml());
				tSave.start();

				// setList posts its refill to this same handler before this send, so the queue
				// runs the refill first and GetData sees the new rows.
				handler.sendEmptyMessage(GetData);
			} else {
				List<CaseItem> history = getHistory(-1, 2031);
				// Cached rows are shown only when there are more than one; otherwise the list is
				// emptied and the error message goes to Msg_Error.
				if (history != null && history.size() > 1) {
					setList(history);
					Message msg = new Message();
					// A true obj tells the handler the rows came from the cache, so it shows the
					// history toast.
					msg.obj = true;
					msg.what = GetData;
					handler.sendMessage(msg);
				} else {
					setList(new ArrayList<CaseItem>());
					Message msg = new Message();
					msg.obj = data.getExceptionMessage();
					msg.what = Msg_Error;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Refills the same list instance rather than swapping it, so an adapter already built on
	 * data_list sees the new rows after notifyDataSetChanged; the refill is posted to the UI thread.
	 */
	private void setList(final List<CaseItem> list){
		handler.post(new Runnable() {
			public void run() {
				if(data_list != null){
					data_list.clear();
					data_list.addAll(list);
				}else
					data_list = Collections.synchronizedList(list);
			}
		});
	}

	private List<CaseItem> getHistory(int dataID,int dataType){
		DatabaseManager db = new DatabaseManager(mActivity);
		String xml = db.getHistoryDataXml(dataID, dataType);
		return dataSystem.readListXML(xml);
	}

	/**
	 * Every view update goes through this handler, and worker threads never touch views directly.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GetData:
					// The footer stays only while fewer rows are loaded than the server total. For
					// example, 20 of 35 keeps it, and 35 of 35 removes it.
					if (data_list.size() < dataSystem.TotalCount) {
						lvList.removeFooterView(foot);
						lvList.addFooterView(foot);
					} else {
						lvList.removeFooterView(foot);
					}
					if (dataAdapter == null) {
						dataAdapter = new CaseListAdapter(mActivity,
								data_list);
						dataAdapter.setShowComment(false);
						lvList.setAdapter(dataAdapter);
					} else {
						dataAdapter.notifyDataSetChanged();
					}

					if (data_list.size() > 0) {
						lvList.setVisibility(View.VISIBLE);
					} else {
						lvList.setVisibility(View.GONE);
					}

					if (mListener != null) {
						mListener.onCountChange(1, dataSystem.TotalCount);
					}

					boolean isHistory = false;
					// Only the cache path sets obj; a plain sendEmptyMessage leaves it null, which
					// means fresh data.
					if (msg.obj != null)
						isHistory = (Boolean) msg.obj;
					if (isHistory)
						Toast.makeText(mActivity,
								mActivity.getString(R.string.history_msg),
								Toast.LENGTH_SHORT).show();
					llLoading.setVisibility(View.GONE);

					lvList.onRefreshComplete();
					break;
				case MSG_ViewAd:
					layoutAd2.setVisibility(View.VISIBLE);
					break;
				case Msg_RefreshComment:
					if (dataAdapter != null)
						dataAdapter.notifyDataSetChanged();
					break;
				case Msg_LoadMore:
					if (data_list.size() >= dataSystem.TotalCount) {
						lvList.removeFooterView(foot);
					}
					dataAdapter.notifyDataSetChanged();
					break;
				case Msg_Error:
					if (data_list.size() <= 0) {
						lvList.setVisibility(View.GONE);
					}
					Toast.makeText(mActivity,
							mActivity.getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
					llLoading.setVisibility(View.GONE);
					lvList.onRefreshComplete();
					break;
			}
			// Runs after every message, including Msg_RefreshComment, so any open progress dialog
			// closes once a result arrives.
			processDialog.dismiss();
		};
	};

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	Runnable run_LoadMore = new Runnable() {
		public void run() {
			try {
				ResultData rd = dataSystem.getDeviceCommonCaseList(pageIndex + 1);

				if (rd.isSucc()) {
					@SuppressWarnings("unchecked")
					final List<CaseItem> sub = (List<CaseItem>) rd.getData();
					// The new rows are appended on the UI thread. Msg_LoadMore is queued after
					// this post, so notifyDataSetChanged runs after the append.
					handler.post(new Runnable() {
						public void run() {
							data_list.addAll(sub);
						}
					});
					pageIndex= pageIndex + 1;
					handler.sendEmptyMessage(Msg_LoadMore);
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLoadMore=false;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		refreshCommentCount();
	}

	Runnable refreshCommentCount = new Runnable() {
		@SuppressWarnings("unchecked")
		public void run() {
			try {
				// Builds a comma-separated id list. For example, ids 5 and 8 give "5,8,", and
				// stripping the trailing comma gives "5,8".
				String pNos = "";
				if (data_list != null && data_list.size() > 0) {
					for (int index = 0; index < data_list.size(); index++) {
						pNos += data_list.get(index).getId() + ",";
					}
				}
				// An empty list gives an empty string, so no request is made and no refresh
				// message is sent.
				if (pNos.trim().length() >= 1) {
					if (pNos.endsWith(","))
						pNos = pNos.substring(0, pNos.length() - 1);
					ResultData rd = dataSystem.getCommentCountList(pNos);
					if (rd.isSucc()) {
						Hashtable<String, Integer> items = (Hashtable<String, Integer>) rd
								.getData();
						if (data_list != null && data_list.size() > 0) {
							for (int index = 0; index < data_list.size(); index++) {
								CaseItem caseItem = data_list
										.get(index);
								// Counts are keyed by the id as a string. Items missing from the
								// response keep their old count.
								Integer nNewComment = items.get(String
										.valueOf(caseItem.getId()));
								if (nNewComment != null) {
									caseItem
											.setCommentCount(nNewComment);
								}
							}
						}
						handler.sendEmptyMessage(Msg_RefreshComment);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	private void refreshCommentCount() {
		Thread tRefreshCommentCount = new Thread(refreshCommentCount);
		tRefreshCommentCount.start();
	}
	
	/**
	 * Writes the cache off the UI thread. A failure is only printed, so the list still shows even
	 * if the cache is not updated.
	 */
	private class SaveHistoryThread extends Thread{
		private int dataID,dataType;
		private String dataXml;
		public SaveHistoryThread(int dataID,int dataType,String dataXml){
			this.dataID=dataID;
			this.dataType = dataType;
			this.dataXml = dataXml;
		}
		@Override
		public void run() {
			try{
				DatabaseManager db = new DatabaseManager(mActivity);
				db.saveHistory(dataID, dataType, dataXml,System.currentTimeMillis());
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onRefresh() {
		// Resets paging so that run() fetches page 1 and replaces the rows; the GetData or
		// Msg_Error handler then ends the refresh header.
		pageIndex = 1;
		Thread thread = new Thread(this);
		thread.start();
	}
}
