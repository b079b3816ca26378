/*
 * Shows a paged list of law items fetched through LawSystem, loading the first page on a
 * background thread and falling back to XML cached by DatabaseManager when the request fails.
 * Worker threads never touch the views: they post list changes and then send messages to one
 * Handler, which updates the footer, adapter and visibility. Further pages come from a footer
 * click, an item click past the data, or an idle scroll at the bottom, all guarded by one flag.
 * Comment counts are refreshed on resume, and each first-page result reports the total to a host
 * implementing RefreshCountListener.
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
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.LawItem;
import com.sydara.dgwq.util.LawSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.wradapter.LawListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class LawList extends Fragment implements Runnable,
		OnRefreshListener {
	private FragmentActivity mActivity;
	private LinearLayout llLoading;
	private CustomListView lvList = null;
	private MyApp appState;
	private LawSystem dataSystem;
	/**
	 * Read by the comment-count worker thread and changed on the handler thread, hence the
	 * synchronized wrapper; the adapter wraps this same instance.
	 */
	private List<LawItem> data_list = Collections
			.synchronizedList(new ArrayList<LawItem>());
	private ProgressDialog processDialog;
	private final int GetData = 0;
	private final int Msg_LoadMore = 2;
	private final int Msg_Error = 10;
	private final int Msg_RefreshComment = 101;
	/**
	 * Last page loaded; load-more asks for pageIndex + 1 and advances only on success, while
	 * pull-to-refresh resets it to 1.
	 */
	private int pageIndex = 1;
	private LawListAdapter dataAdapter;
	private boolean mSearching_All = false;
	private View header_all;
	/**
	 * Set before a load-more thread starts and cleared in its finally block, so only one load-more
	 * request runs at a time.
	 */
	private volatile boolean mLoadMore = false;
	private View foot;
	private final static int MSG_ViewAd = 100;//广告显示
	private RelativeLayout layoutAd2;
	private SharedPreferences sharePre;
	private RefreshCountListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface leaves mListener null, so totals are
			// simply not reported.
			mListener = (RefreshCountListener) activity;
		} catch (ClassCastException e) {// Activity未实现RefreshCountListener，不回调数量
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		appState = (MyApp) mActivity.getApplicationContext();
		dataSystem = new LawSystem();
		processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("数据获取中...");
		sharePre = mActivity
				.getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		// Footer shown while fewer items are loaded than the server total; inflated once and
		// removed or re-added as that comparison changes.
		foot = ((LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_more, null, false);
		header_all = ((LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.search_list_header, null, false);
		header_all.setFocusable(false);
		header_all.setClickable(false);

		foot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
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
		lvList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Adapter indexes are the list position minus one; with 20 items, position 21
				// gives index 20, which is not below the count, so it is the footer and loads
				// more.
				if (arg2 - 1 >= dataAdapter.getCount()) // 点击的是更多
				{
					if (lvList.getFooterViewsCount() > 0 && !mLoadMore) {
						mLoadMore = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMore);
						thread.start();
						foot.clearFocus();
					}
				} else {// 点击的是内容区
					LawItem d = dataAdapter.getSelectedItem(arg2 - 1);
					int typeId=100;
					Bundle mBundle = new Bundle();
					mBundle.putInt("id", d.getId());
					mBundle.putInt("dataType", typeId);
					mBundle.putBoolean("ShowComment", false);
					mBundle.putBoolean("ShowBottomBar", false);
					Intent mIntent = new Intent(mActivity, DataContent.class);
					mIntent.putExtras(mBundle);
					startActivity(mIntent);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
				}
			}

		});
		lvList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Puts the footer back when the total again exceeds what is loaded; removing first
				// keeps it from being added twice.
				if (lvList.getFooterViewsCount() < 1) {
					if (data_list.size() < dataSystem.TotalCount) {
						lvList.removeFooterView(foot);
						lvList.addFooterView(foot);
					}
				} else {
					// Loads the next page when scrolling stops with the last row visible; unlike
					// the click paths, no progress dialog is shown.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
							&& view.getLastVisiblePosition() == view.getCount() - 1
							&& !mLoadMore) {
						mLoadMore = true;
						Thread thread = new Thread(run_LoadMore);
						thread.start();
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
		// A fresh view with no data and no search starts the first-page request; a recreated view
		// with data already held just rebuilds the adapter over the retained list.
		if (data_list.size() < 1 && !mSearching_All) {
			// 请求数据
			Thread thread = new Thread(LawList.this);
			thread.start();

			llLoading.setVisibility(View.VISIBLE);
		} else {
			if (data_list.size() < dataSystem.TotalCount) {
				lvList.removeFooterView(foot);
				lvList.addFooterView(foot);
			} else
				lvList.removeFooterView(foot);
			dataAdapter = new LawListAdapter(mActivity, data_list);
			dataAdapter.setShowComment(false);
			lvList.setAdapter(dataAdapter);
		}
		return rootView;
	}

	@Override
	public void run() {
		try {
			ResultData data = dataSystem.getDeviceCommonLawList(pageIndex);
			// On success the page replaces the list and its XML is cached in the background under
			// the same keys getHistory reads.
			if (data.isSucc()) {
				// 数据加载完毕，更新列表
				setList((List<LawItem>) data.getData());
				// 开线程保存数据
				SaveHistoryThread tSave = new SaveHistoryThread(-1, 2021,
						data.getXml());
				tSave.start();
				// setList posted its Runnable to this handler first, so the queue applies the new
				// contents before GetData redraws.
				handler.sendEmptyMessage(GetData);
			} else {
				// 如果网络请求失败
				List<LawItem> history = getHistory(-1, 2021);// 如果失败，先取历史记录
				// With no cached copy the list is emptied and the error toast shown; otherwise the
				// cached items are shown and obj true adds the history notice.
				if (history == null || history.size() < 1) {// 如果没有记录，清空
					setList(new ArrayList<LawItem>());
					Message msg = new Message();
					msg.obj = data.getExceptionMessage();
					msg.what = Msg_Error;
					handler.sendMessage(msg);
				} else {
					setList(history);
					Message msg = new Message();
					msg.obj = true;
					msg.what = GetData;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as a failed cast, ends in the error message, which also stops
			// the refresh animation and hides the loading view.
			handler.sendEmptyMessage(Msg_Error);
		}
	}

	/**
	 * Replaces contents in place on the handler thread so the adapter, holding this same list
	 * object, keeps working.
	 */
	private void setList(final List<LawItem> list) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (LawList.this.data_list != null) {
					LawList.this.data_list.clear();
					LawList.this.data_list.addAll(list);
				} else
					LawList.this.data_list = Collections.synchronizedList(list);
			}
		});
	}

	/**
	 * Parses the cached XML with the same LawSystem used for network results; callers treat null
	 * or empty as no history.
	 */
	private List<LawItem> getHistory(int dataId, int dataType) {
		DatabaseManager db = new DatabaseManager(mActivity);
		String xml = db.getHistoryDataXml(dataId, dataType);
		return dataSystem.readListXML(xml);
	}

	/**
	 * Writes a page's XML to history, stamped with the current time, off the calling thread;
	 * failures are only printed.
	 */
	private class SaveHistoryThread extends Thread {
		private String dataXml = "";
		private int dataType = -1;
		private int dataID = -1;;

		public SaveHistoryThread(int dataID, int dataType, String xml) {
			this.dataID = dataID;
			this.dataType = dataType;
			this.dataXml = xml;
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Created as a field, so it uses the Looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GetData: {
				// Footer stays only while items are fewer than the total: 20 of 45 keeps it, 45 of
				// 45 removes it.
				if (data_list.size() < dataSystem.TotalCount) {
					lvList.removeFooterView(foot);
					lvList.addFooterView(foot);
				} else
					lvList.removeFooterView(foot);
				// Later loads, including refreshes, only notify the adapter because it already
				// wraps data_list.
				if (dataAdapter == null)// 如果是第一次加载
				{
					dataAdapter = new LawListAdapter(mActivity, data_list);
					dataAdapter.setShowComment(false);
					lvList.setAdapter(dataAdapter);
				} else
					dataAdapter.notifyDataSetChanged();// 通知listView刷新
				if (data_list.size() > 0)
					lvList.setVisibility(View.VISIBLE);
				else
					lvList.setVisibility(View.GONE);
				//更新数量
				if(mListener!=null){
					mListener.onCountChange(2, dataSystem.TotalCount);
				}
				// obj is true only on the history fallback; the plain success message carries
				// null, so no notice appears.
				boolean isHistory = false;
				if (msg.obj != null)
					isHistory = (Boolean) msg.obj;
				if (isHistory)
					Toast.makeText(mActivity,
							mActivity.getString(R.string.history_msg),
							Toast.LENGTH_SHORT).show();
				llLoading.setVisibility(View.GONE);
				lvList.onRefreshComplete();
				break;
			}
			// The list is hidden only when nothing is loaded, so a failed load-more or refresh
			// keeps existing items visible.
			case Msg_Error: {
				if (data_list.size() <= 0)
					lvList.setVisibility(View.GONE);
				Toast.makeText(mActivity,
						mActivity.getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();

				llLoading.setVisibility(View.GONE);
				lvList.onRefreshComplete();
				break;
			}
			case Msg_LoadMore: {
				if (data_list.size() >= dataSystem.TotalCount) {
					lvList.removeFooterView(foot);
				}
				// Items were appended on the handler's thread just before this message; the adapter
				// is told only here.
				dataAdapter.notifyDataSetChanged();
				break;
			}
			case MSG_ViewAd: {
				layoutAd2.setVisibility(View.VISIBLE);
				break;
			}
			case Msg_RefreshComment:
				if(dataAdapter!=null)
					dataAdapter.notifyDataSetChanged();
				break;
			}
			// Runs after every message type, closing the progress dialog opened by a load-more
			// click whether its result or an error arrives.
			processDialog.dismiss();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		refreshCommentCount();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	Runnable run_LoadMore = new Runnable() {
		@Override
		public void run() {
			try {
				ResultData data = dataSystem
						.getDeviceCommonLawList(pageIndex + 1);
				if (data.isSucc()) {
					final List<LawItem> sub = (List<LawItem>) data.getData();
					// The append is posted so the list changes on the handler thread, queued ahead
					// of Msg_LoadMore so the adapter is notified after the items are in.
					handler.post(new Runnable() {
						@Override
						public void run() {
							data_list.addAll(sub);
						}
					});
					pageIndex++;
					handler.sendEmptyMessage(Msg_LoadMore);
				} else
					handler.sendEmptyMessage(Msg_Error);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared whatever the outcome so the footer, click and scroll paths can start
				// another load.
				mLoadMore = false;
			}
		}
	};

	private void refreshCommentCount() {
		Thread tRefreshCommentCount = new Thread(refreshCommentCount);
		tRefreshCommentCount.start();
	}

	Runnable refreshCommentCount = new Runnable() {

		@Override
		public void run() {
			try {
				// Ids 5 and 8 give "5,8," and then "5,8" once the trailing comma is cut; an empty
				// list returns without a request.
				String pNos = "";
				if (data_list != null && data_list.size() > 0) {
					for (int index = 0; index < data_list.size(); index++) {
						pNos += (data_list.get(index).getId() + ",");
					}
				}
				if (pNos.trim().length() < 1) {
					return;
				}
				if (pNos.endsWith(",")) {
					pNos = pNos.substring(0, pNos.length() - 1);
				}
				ResultData rd = dataSystem.getCommentCountList(pNos);
				if (rd.isSucc()) {
					// Counts are keyed by the id as a string; items missing from the table keep
					// their current count.
					Hashtable items = (Hashtable) rd.getData();
					if (data_list != null && data_list.size() > 0) {
						for (int index = 0; index < data_list.size(); index++) {
							LawItem item = data_list.get(index);
							Integer nNewComment = (Integer) items.get(String
									.valueOf(item.getId()));
							if (nNewComment != null) {
								item.setCommentCount(nNewComment);
							}
						}
					}
					// Items were updated in place on this worker thread, so the adapter only needs
					// to redraw.
					handler.sendEmptyMessage(Msg_RefreshComment);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts from page one; run() replaces the whole list and GetData ends
		// the refresh animation.
		pageIndex = 1;
		Thread thread = new Thread(LawList.this);
		thread.start();
	}

}
