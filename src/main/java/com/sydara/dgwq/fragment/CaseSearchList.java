/*
 * Shows case items in a pull-to-refresh list, loading a default list at first and then keyword
 * search results page by page. Each network call runs on a new worker Thread. Workers do not touch
 * views: they post list replacements through setList and send message codes to the handler, which
 * updates the footer, adapter, visibility, toasts and the progress dialog on the UI thread.
 * Threads share data_list, pageIndex, mKeys, mLoadMore and dataSystem.TotalCount. A successful
 * default list is cached in the database, and that cache is read back when the default request
 * fails.
 */
package com.sydara.dgwq.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.DataContent;
import com.sydara.dgwq.controls.CustomListView;
import com.sydara.dgwq.controls.CustomListView.OnRefreshListener;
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

public class CaseSearchList extends Fragment implements Runnable, OnRefreshListener {
	private FragmentActivity mActivity;
	private CustomListView lvList = null;
	private LinearLayout llLoading;
	private CaseSystem dataSystem;
	/**
	 * Synchronized because worker threads read this list, for example while building the
	 * comment-count id string, while the UI thread clears and refills it.
	 */
	private List<CaseItem> data_list = Collections
			.synchronizedList(new ArrayList<CaseItem>());
	private ProgressDialog processDialog;
	private RelativeLayout layoutAd2;
	private MyApp appState;
	/**
	 * Handler message codes; a GetData message may carry a Boolean in obj that marks the rows as
	 * coming from the local cache.
	 */
	private final int GetData = 0, Msg_LoadMore = 2, Msg_Error = 10, MSG_ViewAd = 100, Msg_RefreshComment = 101;
	private CaseListAdapter dataAdapter;
	private View foot;
	private View header_all;
	/**
	 * Last page loaded for the current keywords; load-more asks for pageIndex + 1 and advances
	 * only after that request succeeds.
	 */
	private int pageIndex = 1;
	private RefreshCountListener mListener;
	private SharedPreferences sharePre;
	private boolean mSearching_All = false;
	/**
	 * Stops a second load-more thread from starting; it is set true on the UI thread and cleared
	 * in the worker's finally block.
	 */
	private boolean mLoadMore = false;
	/**
	 * Empty keys mean default-list mode, which onRefresh uses to choose between the two requests.
	 */
	private String mKeys = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Host activities that do not implement the listener leave mListener null, so the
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
		sharePre = mActivity.getSharedPreferences("WorkerRight",
				Context.MODE_PRIVATE);

		// One shared footer view; callers remove it before adding it so the list never holds it
		// twice.
		foot = ((LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_more, null, false);
		header_all = ((LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.search_list_header, null, false);

		header_all.setFocusable(false);
		header_all.setClickable(false);

		foot.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mLoadMore)
					return;
				mLoadMore = true;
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

		lvList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// List positions are one ahead of adapter rows, so position 1 is row 0; with 10
				// rows, position 11 gives 10 >= 10 and is treated as the footer.
				if (arg2 - 1 >= dataAdapter.getCount()) {
					if (lvList.getFooterViewsCount() > 0 && !mLoadMore) {
						mLoadMore = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMore);
						thread.start();
						foot.clearFocus();
					}
				} else {
					CaseItem item = dataAdapter.getSelectedItem(arg2 - 1);
					int typeId = 2;
					Bundle bundle = new Bundle();
					bundle.putInt("id", item.getId());
					bundle.putInt("dataType", typeId);
					bundle.putBoolean("ShowComment", false);
					bundle.putBoolean("ShowBottomBar", false);

					Intent intent = new Intent(mActivity, DataContent.class);
					intent.putExtras(bundle);
					startActivity(intent);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
				}
			}
		});

		lvList.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With no footer yet, it is added only while fewer rows are loaded than
				// TotalCount; otherwise, once scrolling stops (state 0) on the last position, a
				// load-more starts without the progress dialog.
				if (lvList.getFooterViewsCount() < 1) {
					if (data_list.size() < dataSystem.TotalCount) {
						lvList.removeFooterView(foot);
						lvList.addFooterView(foot);
					}
				} else if (scrollState == 0) {
					if (view.getLastVisiblePosition() == view.getCount() - 1
							&& mLoadMore == false) {
						mLoadMore = true;
						Thread thread = new Thread(run_LoadMore);
						thread.start();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvList.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		// data_list outlives the view, so a recreated view rebuilds the adapter from the rows
		// already held instead of reloading.
		if (data_list.size() < 1 && !mSearching_All) {
			loadDefaultList();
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
			dataAdapter.setContainHtml(true);

			lvList.setAdapter(dataAdapter);
		}

		return rootView;
	}

	private void loadDefaultList() {
		Thread thread = new Thread(this);
		thread.start();
	}

	public void search(String keys) {
		// Empty keywords are ignored; the list stays hidden until the GetData message shows it
		// again.
		if (keys.length() >= 1) {
			processDialog.show();

			lvList.setVisibility(View.GONE);
			mKeys = keys;
			pageIndex = 1;
			
			Thread thread = new Thread(run_Search);
			thread.start();
		}
	}
	
	/**
	 * Runs on a worker thread; it hands the new rows and then the view updates to the handler on
	 * the UI thread.
	 */
	Runnable run_Search = new Runnable() {

		public void run() {
			try {
				// pageIndex was reset to 1 by search or onRefresh, so this fetches the first page
				// of results.
				ResultData data = dataSystem.searchCase(mKeys, pageIndex);
				if (data.isSucc()) {
					// setList posts its replacement to the same handler before this message is
					// sent, so the queue runs the list swap before the GetData handling reads
					// data_list.
					setList((List<CaseItem>) data.getData());

					handler.sendEmptyMessage(GetData);
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLoadMore = false;
			}
		}
	};

	public void run() {
		try {
			sharePre.getInt("AREA_ID", 0);

			ResultData data = dataSystem
					.getCaseDefaultList();
			if (data.isSucc()) {
				setList((List<CaseItem>) data.getData());
				// The cache is written under the same pair of values that getHistory reads below,
				// so a later failure falls back to this response.
				SaveHistoryThread tSave = new SaveHistoryThread(
						-1,
						2031, data.getXml());
				tSave.start();
				handler.sendEmptyMessage(GetData);
			} else {
				// fall back to the cached default list
				List<CaseItem> history = getHistory(-1,
						2031);
				// The cache is used only when it holds more than one item; otherwise the list is
				// emptied and the handler shows the network error.
				if (history != null && history.size() > 1) {
					setList(history);
					Message msg = new Message();
					// true makes the handler show the history toast after displaying the cached
					// rows.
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

	Runnable run_LoadMore = new Runnable() {

		public void run() {
			try {
				// pageIndex is not changed before the request, so a failure leaves it as it was
				// and the next attempt asks for the same page again.
				ResultData data = dataSystem.searchCase(mKeys, pageIndex + 1);
				if (data.isSucc()) {
					List<CaseItem> sub = (List<CaseItem>) data.getData();
					// The items are appended by the handler on the UI thread, just before
					// notifyDataSetChanged.
					pageIndex += 1;

					handler.sendMessage(handler.obtainMessage(Msg_LoadMore, sub));
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLoadMore = false;
			}
		}
	};

	/**
	 * The replacement runs on the UI thread, so the adapter's backing list changes only where the
	 * adapter reads it.
	 */
	private void setList(final List<CaseItem> list) {
		handler.post(new Runnable() {
			public void run() {
				if (data_list != null) {
					data_list.clear();
					data_list.addAll(list);
				} else
					data_list = Collections.synchronizedList(list);
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GetData:
				// The footer stays while rows remain; for example, 20 loaded of 35 shows it, and
				// 35 of 35 removes it.
				if (data_list.size() < dataSystem.TotalCount) {
					lvList.removeFooterView(foot);
					lvList.addFooterView(foot);
				} else {
					lvList.removeFooterView(foot);
				}

				// The adapter is created with the first result because the first load finishes
				// after the view already exists; later results only notify it.
				if (dataAdapter == null) {
					dataAdapter = new CaseListAdapter(mActivity, data_list);
					dataAdapter.setShowComment(false);
					dataAdapter.setContainHtml(true);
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
				// Only the cache fallback sets obj, so fresh network data leaves isHistory false.
				if (msg.obj != null) {
					isHistory = (Boolean) msg.obj;
				}
				if (isHistory)
					Toast.makeText(mActivity,
							mActivity.getString(R.string.history_msg),
							Toast.LENGTH_SHORT).show();

				llLoading.setVisibility(View.GONE);
				lvList.onRefreshComplete();
				break;
			case Msg_LoadMore:
				// New rows are appended here on the UI thread; for example, 20 + 15 = 35 >= 35
				// removes the footer.
				data_list.addAll((List<CaseItem>) msg.obj);
				if (data_list.size() >= dataSystem.TotalCount) {
					lvList.removeFooterView(foot);
				}
				dataAdapter.notifyDataSetChanged();

				break;
			case Msg_Error:
				if (data_list.size() <= 0) {
					lvList.setVisibility(View.GONE);
				} else {
					lvList.setVisibility(View.VISIBLE);
				}
				Toast.makeText(mActivity,
						mActivity.getString(R.string.network_error),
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
			}

			// Runs after every message type, so each load, search or error closes the dialog
			// opened for it.
			processDialog.dismiss();
		}
	};

	/**
	 * Parses the cached XML stored by SaveHistoryThread for this pair of values and returns what
	 * readListXML returns for it.
	 */
	private List<CaseItem> getHistory(int areaID, int type) {
		DatabaseManager db = new DatabaseManager(mActivity);
		String xml = db.getHistoryDataXml(areaID, type);

		return dataSystem.readListXML(xml);
	}

	/**
	 * Writes the response XML on its own thread with the current time, so the GetData message is
	 * not held up by the database write.
	 */
	private class SaveHistoryThread extends Thread {
		private int areaID, dataType;
		private String dataXml;

		public SaveHistoryThread(int areaID, int dataType, String xml) {
			this.areaID = areaID;
			this.dataType = dataType;
			this.dataXml = xml;
		}

		public void run() {
			try {
				DatabaseManager db = new DatabaseManager(mActivity);
				db.saveHistory(areaID, dataType, dataXml,
						System.currentTimeMillis());
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Comment counts are fetched again on each resume, which refreshes them after returning
		// from the detail screen.
		refreshCommentCount();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void refreshCommentCount() {
		Thread tRefreshCommentCount = new Thread(refreshCommentCount);
		tRefreshCommentCount.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	Runnable refreshCommentCount = new Runnable() {
		public void run() {
			try {
				// Builds the comma-separated id list; for example, ids 5 and 7 give "5,7," and the
				// trailing comma is cut to "5,7".
				String pNos = "";
				if (data_list != null && data_list.size() > 0) {
					for (int index = 0; index < data_list.size(); index++) {
						pNos += data_list.get(index).getId() + ",";
					}
				}
				if (pNos.trim().length() >= 1) {
					if (pNos.endsWith(",")) {
						pNos = pNos.substring(0, pNos.length() - 1);
					}
					ResultData rd = dataSystem
							.getCommentCountList(pNos);
					if (rd.isSucc()) {
						// Counts are keyed by the id as a String; items whose id is missing keep
						// their previous count.
						Hashtable items = (Hashtable) rd.getData();
						if (data_list != null && data_list.size() > 0) {
							for (int index = 0; index < data_list.size(); index++) {
								CaseItem item = data_list.get(index);
								Integer nNewComment = (Integer) items
										.get(String.valueOf(item.getId()));
								if (nNewComment != null) {
									item.setCommentCount(nNewComment);
								}
							}
						}
						// The adapter is only notified on the UI thread, through the handler,
						// after the counts are set.
						handler.sendEmptyMessage(Msg_RefreshComment);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onRefresh() {
		// A pull-to-refresh restarts at page 1, reloading the default list when there are no
		// keywords and otherwise rerunning the current search.
		pageIndex = 1;
		
		if(mKeys.length()<1){
			loadDefaultList();
		}
		else{
			Thread thread = new Thread(run_Search);
			thread.start();
		}
	}
}
