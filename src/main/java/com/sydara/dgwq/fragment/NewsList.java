/*
 * Shows a paged news list for category PID/SubClassID, fetching pages on background threads and
 * applying results on the UI thread through the handler. The first page is loaded by run() when
 * the view starts with an empty list or on pull-to-refresh; on success its XML is stored as
 * history, and on failure stored history is shown instead. Later pages come from run_LoadMore,
 * started by a footer tap, a tap past the last item, or an idle scroll at the bottom, with
 * mLoadMore letting only one run at a time. Worker threads never change data_list directly: they
 * post the change to the handler and then send a message. Because both share one queue, the list
 * is updated before the message is handled.
 */
package com.sydara.dgwq.fragment;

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
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.DataItem;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.wradapter.NewsListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class NewsList extends Fragment implements Runnable,CustomListView.OnRefreshListener{
	private static final int MSG_ViewAd = 100;
	private FragmentActivity mActivity = null;
	private MyApp appState;
	private ProgressDialog processDialog=null;
	private DataItemSystem dataSystem;
	private SharedPreferences sharePre;
	private CustomListView lvList = null;
	private NewsListAdapter dataAdapter; 
	/**
	 * Synchronized because refreshCommentCount reads it on a worker thread while the UI thread
	 * adds rows.
	 */
	private List<DataItem> data_list = Collections.synchronizedList(new ArrayList<DataItem>());
	private View foot;
	private LinearLayout llLoading;
	private RelativeLayout layoutAd2;
	
	/**
	 * Message codes handled by handler.handleMessage.
	 */
	private final int GetData = 0, Msg_LoadMore =2,Msg_Error=10,Msg_RefreshComment = 101;
	/**
	 * pageIndex is the last page loaded: load-more requests pageIndex+1 and advances only on
	 * success, and refresh resets it to 1.
	 */
	private int pageIndex=1, pageSize=20;
	private boolean mShowTime = true,isSearching=false;
	private String SearchKeys = "";
	private boolean mSearching_All=false, mLoadMore = false;
	public int PID = 166,SubClassID = 0;
	private View header_all;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		appState = ((MyApp) mActivity.getApplicationContext());
		dataSystem=new DataItemSystem();
		// dialog
		processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("数据获取中...");
		// 读取区域信息
		sharePre = mActivity.getSharedPreferences("WorkerRight", 0);
		LayoutInflater mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once so that the same footer instance can be removed and re-added as the row
		// count changes.
		foot = mInflater.inflate(R.layout.list_more, null, false);
		header_all = mInflater.inflate(R.layout.search_list_header, null, false);
		header_all.setFocusable(false);
		header_all.setClickable(false);
		
		foot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignores taps while another page is still loading.
						if (mLoadMore) return;
						mLoadMore = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMore); // 开子线程加载更多的主题
						thread.start();
					}
				});
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
		llLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);
		lvList = (CustomListView) rootView.findViewById(R.id.lvList);
		lvList.setonRefreshListener(this);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 is the list header, so position-1 indexes the adapter; with
						// 20 rows the footer sits at position 21, and 21-1=20 >= 20 selects the
						// load-more branch.
						if (position - 1 >= dataAdapter.getCount()) {// 列表加了一个header,-1正好抵消
							if (lvList.getFooterViewsCount() > 0 && !mLoadMore) {
								mLoadMore = true;
								processDialog.show();
								Thread thread = new Thread(run_LoadMore); // 开子线程加载更多的主题
								thread.start();
								foot.clearFocus();
							}
						} else {
							// Opens the item's detail screen, passing its id and type.
							DataItem item = dataAdapter.getSelectedItem(position - 1);
							int typeId = item.getTypeid();
							Bundle bundle = new Bundle();
							bundle.putInt("id", item.getId());
							bundle.putInt("dataType", typeId);
							bundle.putBoolean("ShowTime", true);
							bundle.putBoolean("isNews", true);
							Intent intent = new Intent(mActivity,DataContent.class);
							intent.putExtras(bundle);
							startActivity(intent);
							AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
						}
					}
				});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// With no footer attached, this only re-adds it when more rows exist, and
						// returns without loading on this event.
						if (lvList.getFooterViewsCount() < 1) {
							if (data_list.size() < dataSystem.TotalCount) {
								// Removing first keeps the footer from being attached twice.
								lvList.removeFooterView(foot);
								lvList.addFooterView(foot);
							}
							return;
						}
						// Loads the next page only when scrolling stops with the last row,
						// normally the footer, visible.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
								&& view.getLastVisiblePosition() == view
										.getCount() - 1) {
							// mLoadMore is shared with the footer click and item-click paths,
							// so only one load of a page runs at a time.
							if (!mLoadMore) {// 是否正在加载更多
								mLoadMore = true;
								Thread thread = new Thread(run_LoadMore); // 开子线程加载更多的主题
								thread.start();
							}

						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						lvList.onScroll(view, firstVisibleItem,
								visibleItemCount, totalItemCount);
					}
				});
		// The list lives on the fragment and survives view recreation, so a non-empty list is
		// rebound rather than fetched again.
		if ((data_list.size() < 1 && !mSearching_All)) {
			Thread thread = new Thread(this);
			thread.start();
			llLoading.setVisibility(View.VISIBLE);
		} else {
			if (data_list.size() < dataSystem.TotalCount) {
				lvList.removeFooterView(foot);
				lvList.addFooterView(foot);
			}
			else lvList.removeFooterView(foot);

			dataAdapter = new NewsListAdapter(mActivity, data_list);

			lvList.setAdapter(dataAdapter);
		}
		return rootView;
	}
	@Override
	public void run() {
		try {
			int UserGroup = sharePre.getInt("AREA_ID", 0);
			int nUserPNo = 0;
			ResultData data = dataSystem.getDataItemList(PID, SubClassID, UserGroup, 
					pageSize, pageIndex, nUserPNo);
			if (data.isSucc()) {
				setList((List<DataItem>) data.getData());
				// Stored under (PID, 2000), the same key getHistory reads on failure.
				SaveHistoryThread tSave = new SaveHistoryThread(PID, 2000,data.getXml());
				tSave.start();
				handler.sendEmptyMessage(GetData);
			} else {
				List<DataItem> history = getHistory(PID, 2000);
				// History is used only if it holds more than one item; msg.obj true makes the
				// handler show the history toast.
				if(history!=null && history.size()>1){
					setList(history);
					Message msg = new Message();
					msg.obj = true;
					msg.what = GetData;
					handler.sendMessage(msg);
				}else{
					// With neither network data nor history, the list is emptied and the error
					// message carries the exception text.
					setList(new ArrayList<DataItem>());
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
	private void setList(final List<DataItem> list) {
		// Posted so the list changes on the UI thread, ahead of the message sent next.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (data_list != null) {
					data_list.clear();
					data_list.addAll(list);
				} else
					data_list = Collections.synchronizedList(list);
			}
		});
	}
	private List<DataItem> getHistory(int dataID, int dataType) {// 取历史数据
		DatabaseManager db = new DatabaseManager(mActivity);
		String xml = db.getHistoryDataXml(dataID, dataType);
		return dataSystem.readXML(xml);
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GetData:
				// The footer stays only while fewer rows are held than the server's TotalCount.
				if (data_list.size() < dataSystem.TotalCount) {
					lvList.removeFooterView(foot);
					lvList.addFooterView(foot);
				} else
					lvList.removeFooterView(foot);
				// The adapter is created on the first GetData and later only notified, since it
				// wraps the same data_list.
				if (dataAdapter == null) {
					dataAdapter = new NewsListAdapter(mActivity, data_list);
					dataAdapter.setShowTime(mShowTime);
					lvList.setAdapter(dataAdapter);
				} else { 
					dataAdapter.notifyDataSetChanged();
				}
				if (data_list.size() > 0)
					lvList.setVisibility(View.VISIBLE);
				else
					lvList.setVisibility(View.GONE);
				// Only the history path sets msg.obj, so a null obj means fresh data.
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
			case Msg_LoadMore:
				if (data_list.size() >= dataSystem.TotalCount)
					lvList.removeFooterView(foot);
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
			
			case MSG_ViewAd:
				layoutAd2.setVisibility(View.VISIBLE);
				break;
			case Msg_RefreshComment:
				if(dataAdapter!=null)dataAdapter.notifyDataSetChanged();
				break;
			}
			// Runs after every message, so the dialog is closed even for messages whose path never
			// showed it.
			processDialog.dismiss();
		}
	};
	Runnable run_LoadMore = new Runnable() {
		@Override
		public void run() {
			try {
				int UserGroup = sharePre.getInt("AREA_ID", 0);
				int nUserPNo = 0;
				// Requests the page after the last loaded one; success does not write the history
				// store.
				ResultData data = dataSystem.getDataItemList(PID, SubClassID, UserGroup, 
						pageSize, pageIndex+1, nUserPNo);
				if (data.isSucc()) {
					// The append is posted before Msg_LoadMore, so the notify sees the new rows.
					final List<DataItem> sub = (List<DataItem>) data.getData();
					//数据不存库
					handler.post(new Runnable() {
						@Override
						public void run() {
							data_list.addAll(sub);
						}
					});
					// pageIndex changes only here, so a failed request is retried for the same
					// page next time.
					pageIndex++;
					handler.sendEmptyMessage(Msg_LoadMore);
				} else {
					// On failure the rows already shown remain and only the toast appears, unless
					// the list is empty.
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared even after an exception, so later scrolls or taps can start a load
				// again.
				mLoadMore = false;// reset
			}
		}
	};
	Runnable refreshCommentCount = new Runnable() {// 刷新评论数
		@Override
		public void run() {
			try {
				// Collects ids as a comma list: ids 5 and 7 give "5,7," and the trailing comma is
				// cut to "5,7".
				String PNos = "";
				if (data_list != null && data_list.size() > 0) {
					for (int j = 0; j < data_list.size(); j++) {
						PNos += data_list.get(j).getId() + ",";
					}
				}
				if (PNos.trim().length() >= 1) {
					if (PNos.endsWith(","))
						PNos = PNos.substring(0, PNos.length() - 1);
					ResultData rd = dataSystem.getCommentCountList(PNos);
					if (rd.isSucc()) {
						// The result maps id strings to Integer counts; items with no entry keep
						// their old count.
						Hashtable items = (Hashtable) rd.getData();
						if (data_list != null && data_list.size() > 0) {
							for (int j = 0; j < data_list.size(); j++) {
								DataItem item = data_list.get(j);
								Integer nNewComment = (Integer) items
										.get(item.getId() + "");
								if (nNewComment != null)
									item.setCommentCount(nNewComment
											.intValue());
							}
						}
						// The counts were set on the shared items, so a notify is enough to redraw
						// them.
						handler.sendEmptyMessage(Msg_RefreshComment);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		refreshCommentCount();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Runs on its own thread each resume, so comment counts follow changes made in the detail
	 * screen.
	 */
	private void refreshCommentCount() {
		Thread tRefreshCommentCount = new Thread(refreshCommentCount);
		tRefreshCommentCount.start();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onRefresh() {
		// Refresh reloads page 1 through run(), which replaces the whole list through setList.
		pageIndex = 1;
		Thread thread = new Thread(this);
		thread.start();
	}
	/**
	 * Writes one page's XML to the history database with the current time, away from the UI
	 * thread.
	 */
	private class SaveHistoryThread extends Thread { // 存历史数据
		private int dataID, dataType;
		private String dataXml;

		public SaveHistoryThread(int dataID, int dataType, String dataXml) {
			this.dataID = dataID;
			this.dataType = dataType;
			this.dataXml = dataXml;
		}

		@Override
		public void run() {
			try {
				DatabaseManager db = new DatabaseManager(mActivity);
				db.saveHistory(dataID, dataType, dataXml,System.currentTimeMillis());
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}
	
}
