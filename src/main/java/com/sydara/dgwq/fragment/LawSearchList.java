/*
 * Shows a paged list of law items that can be searched by keyword, pulled to refresh, and tapped
 * to open a detail screen. Network calls run on plain threads: the default-list task (the
 * fragment's own run()), run_Search, run_LoadMore and refreshCommentCount. These threads report
 * back through one UI-thread handler, which alone changes the views. Each worker posts the list
 * replacement before it sends its result message, so the handler sees the new contents first.
 * pageIndex, mKeys and mLoadMore are shared between the UI and the workers; mLoadMore keeps only
 * one load-more request running at a time.
 */
package com.sydara.dgwq.fragment;

import android.annotation.SuppressLint;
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
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.LawItem;
import com.sydara.dgwq.util.LawSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.wradapter.LawListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

@SuppressLint("HandlerLeak")
public class LawSearchList extends Fragment implements Runnable,
		CustomListView.OnRefreshListener {

	private CustomListView lvList = null;
	private LawListAdapter dataAdapter;
	private List<LawItem> data_list = Collections
			.synchronizedList(new ArrayList<LawItem>());
	private View foot;
	private View header_all;
	private LawSystem dataSystem;
	private FragmentActivity mActivity;
	private ProgressDialog processDialog;
	private MyApp appState;
	private SharedPreferences sharePre;
	private RefreshCountListener mListener;
	private LinearLayout llLoading;

	private RelativeLayout layoutAd2;
	private static final int MSG_ViewAd = 100;

	private final int GetData = 0;
	private final int Msg_LoadMore = 2;
	private final int Msg_Error = 10;
	private final int Msg_RefreshComment = 101;

	private int pageIndex = 1;
	private boolean mSearching_All = false;
	private boolean mLoadMore = false;
	private String mKeys = "";

	/**
	 * If the host activity does not implement RefreshCountListener, mListener stays null and count
	 * updates are skipped.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (RefreshCountListener) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		appState = ((MyApp) mActivity.getApplicationContext());
		dataSystem = new LawSystem();

		processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("数据获取中...");

		sharePre = mActivity.getSharedPreferences("WorkerRight",
				Context.MODE_PRIVATE);

		foot = ((LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_more, null, false);
		header_all = ((LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.search_list_header, null, false);
		header_all.setFocusable(false);
		header_all.setClickable(false);

		// Tapping the footer asks for the next page. mLoadMore blocks a second tap until the
		// worker's finally block clears it.
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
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

		View rootView = inflater.inflate(R.layout.fragment_law_list, container,
				false);

		llLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);
		lvList = (CustomListView) rootView.findViewById(R.id.lvList);
		lvList.setonRefreshListener(this);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The tapped position is shifted down by one before it is used as an adapter
				// index. Any index at or past the item count is the footer; for example, with 10
				// items, position 11 gives index 10, which loads more.
				if (arg2 - 1 >= dataAdapter.getCount()) {
					if (lvList.getFooterViewsCount() > 0 && !mLoadMore) {
						mLoadMore = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMore);
						thread.start();
						foot.clearFocus();
					}
				} else {
					LawItem item = dataAdapter.getSelectedItem(arg2 - 1);
					// Detail requests from this list always use data type 100 and hide comments
					// and the bottom bar.
					int typeId = 100;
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

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With no footer attached, the footer comes back while fewer items are loaded than
				// dataSystem.TotalCount. It is removed before it is added so the list never holds
				// it twice.
				if (lvList.getFooterViewsCount() < 1) {
					if (data_list.size() < dataSystem.TotalCount) {
						lvList.removeFooterView(foot);
						lvList.addFooterView(foot);
					}
				} else {
					// Reaching the last row while idle loads the next page without the progress
					// dialog, unlike the footer tap.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& view.getLastVisiblePosition() == (view.getCount() - 1)) {
						if (!mLoadMore) {
							mLoadMore = true;
							Thread thread = new Thread(run_LoadMore);
							thread.start();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvList.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		// A first view with no data starts the default list. A recreated view reuses the retained
		// data_list and restores the footer according to how much is loaded.
		if (data_list.size() < 1 && mSearching_All == false) {
			loadDefaultList();
			llLoading.setVisibility(View.VISIBLE);
		} else {
			if (data_list.size() < dataSystem.TotalCount) {
				lvList.removeFooterView(foot);
				lvList.addFooterView(foot);
			} else {
				lvList.removeFooterView(foot);
			}
			dataAdapter = new LawListAdapter(mActivity, data_list);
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

	/**
	 * An empty keyword is ignored. Otherwise paging restarts at page 1, and the list stays hidden
	 * until the GetData handler shows it again.
	 */
	public void search(String keys) {
		if (keys.length() >= 1) {
			processDialog.show();

			lvList.setVisibility(View.GONE);

			mKeys = keys;
			pageIndex = 1;
			Thread thread = new Thread(run_Search);
			thread.start();
		}
	};

	Runnable run_Search = new Runnable() {

		@Override
		public void run() {
			try {
				// The area comes from the "AREA_ID" preference and defaults to 0 when unset.
				int areaId = sharePre.getInt("AREA_ID", 0);
				@SuppressWarnings("unchecked")
				ResultData data = dataSystem.searchLawContainItem(mKeys, areaId,
						pageIndex);
				if (data.isSucc()) {
					// setList posts the replacement to the handler before GetData is sent. Both go
					// through the same queue, so the handler counts the new items.
					setList((List<LawItem>) data.getData());
					handler.sendEmptyMessage(GetData);
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// mLoadMore is cleared even after an exception, or loading more would be blocked
				// for good.
				mLoadMore = false;
			}
		}
	};

	Runnable run_LoadMore = new Runnable() {

		@Override
		public void run() {
			try {
				int areaId = sharePre.getInt("AREA_ID", 0);

				@SuppressWarnings("unchecked")
				ResultData data = dataSystem.searchLawContainItem(mKeys, areaId,
						pageIndex + 1);
				if (data.isSucc()) {
					List<LawItem> sub = (List<LawItem>) data.getData();
					pageIndex = pageIndex + 1;
					// The new page travels as the message object and is appended on the UI thread.
					handler.obtainMessage(Msg_LoadMore, sub).sendToTarget();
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

	@Override
	public void run() {
		try {
			int areaId = sharePre.getInt("AREA_ID", 0);

			@SuppressWarnings("unchecked")
			ResultData data = dataSystem.getLawDefaultList(areaId);
			if (data.isSucc()) {
				setList((List<LawItem>) data.getData());
				// 网络更新返回数据时，更新历史记录
				SaveHistoryThread tSave = new SaveHistoryThread(-1,
						2021, data.getXml());
				tSave.start();

				handler.sendEmptyMessage(GetData);
			} else {
				// 返回失败时，读取历史记录
				List<LawItem> history = getHistory(-1, 2021);
				setList(history);
				// Only a history of more than one item is shown; it is marked with obj = true so
				// the handler shows the history notice. With one or no items, the list is posted
				// empty and an error is reported.
				if (history.size() > 1) {
					Message msg = new Message();
					msg.obj = true;
					msg.what = GetData;
					handler.sendMessage(msg);
				} else {
					// This second posted replacement runs after the history one, so the list ends
					// up empty.
					setList(new ArrayList<LawItem>());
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
	 * Replaces contents in place so the adapter, which holds data_list, sees the new items; the
	 * worker threads call this, and the replacement itself is posted to the UI thread.
	 */
	private void setList(final List<LawItem> list) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (data_list != null) {
					data_list.clear();
					data_list.addAll(list);
				} else {
					data_list = Collections.synchronizedList(list);
				}
			}
		});
	}

	/**
	 * Returns the items parsed from the XML last saved for this id and type.
	 */
	private List<LawItem> getHistory(int dataID, int dataType) {
		DatabaseManager db = new DatabaseManager(mActivity);
		String xml = db.getHistoryDataXml(dataID, dataType);
		return dataSystem.readListXML(xml);
	}

	/**
	 * Writes a response's raw XML to the database, stamped with the current time, off the calling
	 * thread. Failures are only printed.
	 */
	private class SaveHistoryThread extends Thread {
		private int dataID;
		private int dataType;
		private String dataXml;

		public SaveHistoryThread(int dataID, int dataType, String dataXml) {
			super();
			this.dataID = dataID;
			this.dataType = dataType;
			this.dataXml = dataXml;
		}

		@Override
		public void run() {
			try {
				DatabaseManager db = new DatabaseManager(mActivity);
				db.saveHistory(dataID, dataType, dataXml,
						System.currentTimeMillis());
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	// 处理返回
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Appends a loaded page. The footer goes once everything is loaded; for example, 20
			// loaded plus 5 new against a TotalCount of 25 removes it.
			case Msg_LoadMore:
				data_list.addAll((List<LawItem>) msg.obj);
				if (data_list.size() >= dataSystem.TotalCount) {
					lvList.removeFooterView(foot);
				}
				dataAdapter.notifyDataSetChanged();
				break;
			case GetData:

				if (data_list.size() < dataSystem.TotalCount) {
					lvList.removeFooterView(foot);
					lvList.addFooterView(foot);
				} else {
					lvList.removeFooterView(foot);
				}
				// The adapter wraps data_list itself and is created once. After that, in-place
				// changes need only notifyDataSetChanged.
				if (dataAdapter == null) {
					dataAdapter = new LawListAdapter(mActivity, data_list);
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

				// Reports the total with category 2 to the host activity.
				if (mListener != null)
					mListener.onCountChange(2,
							dataSystem.TotalCount);

				boolean isHistory = false;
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
			case MSG_ViewAd:
				layoutAd2.setVisibility(View.VISIBLE);
				break;
			case Msg_Error:
				// The error toast is generic; the list is hidden only when nothing is loaded, so
				// earlier pages stay visible.
				if (data_list.size() <= 0)
					lvList.setVisibility(View.GONE);
				Toast.makeText(mActivity,
						mActivity.getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				llLoading.setVisibility(View.GONE);
				lvList.onRefreshComplete();
				break;
			case Msg_RefreshComment:
				if (dataAdapter != null)
					dataAdapter.notifyDataSetChanged();
				break;
			}

			// Every message dismisses the progress dialog, including those whose request never
			// showed it.
			processDialog.dismiss();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment resumes, comment counts for the loaded items are fetched again.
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

	Runnable refreshCommentCount = new Runnable() {

		@Override
		public void run() {
			try {
				// Builds a comma-separated id list; for example, ids 3 and 7 give "3,7," and then
				// "3,7" once the trailing comma is cut. With no items, no request is sent.
				String pNos = "";
				if (data_list != null && data_list.size() > 0) {
					for (int index = 0; index < data_list.size(); index++) {
						pNos = pNos + data_list.get(index).getId() + ",";
					}
				}

				if (pNos.trim().length() >= 1) {
					if (pNos.endsWith(",")) {
						pNos = pNos.substring(0, pNos.length() - 1);
					}

					ResultData rd = dataSystem.getCommentCountList(pNos);
					if (rd.isSucc()) {
						@SuppressWarnings("unchecked")
						Hashtable<String, Integer> items = (Hashtable<String, Integer>) rd
								.getData();

						// Counts are written straight into the items on this worker thread. Items
						// missing from the returned table keep their old count.
						if (data_list != null && data_list.size() > 0) {
							for (int index = 0; index < data_list.size(); index++) {
								LawItem item = data_list.get(index);
								Integer nNewComment = items.get(String
										.valueOf(item.getId()));
								if (nNewComment != null) {
									item.setCommentCount(nNewComment);
								}
							}
						}

						// Tells the handler to redraw the rows with the updated counts.
						handler.sendEmptyMessage(Msg_RefreshComment);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh restarts at page 1. It reloads the default list when no search is
		// active, or else repeats the last search.
		pageIndex = 1;
		if (mKeys.length() < 1) {
			loadDefaultList();
		} else {
			Thread thread = new Thread(run_Search);
			thread.start();
		}
	}
}
