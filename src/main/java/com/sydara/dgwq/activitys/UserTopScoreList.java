/*
 * Loads a top-score user ranking and the signed-in user's own score and rank, and shows them in a
 * list with a summary line. onCreate shows a progress dialog and starts two worker threads: run()
 * fetches the ranking list and run_LoadScoreRank fetches the user's score. Each worker reports
 * back only through the handler, which updates the views on the UI thread and dismisses the dialog
 * after every message. Further pages come from run_LoadMore, started from the footer or by
 * scrolling to the bottom, with mLoadMore keeping more than one load from running at once.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserItem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.UserTopScoreAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserTopScoreList extends Activity implements Runnable {
	/**
	 * Replaced as a whole by run() on a worker thread, and extended in place by the Msg_LoadMore
	 * case on the UI thread.
	 */
	private List<UserItem> data_list;
	/**
	 * Inflated "load more" row; the Msg_LoadMore case removes it from the list once data_list
	 * reaches userSystem.TotalCount.
	 */
	private View foot;
	private LinearLayout llResult;
	private RelativeLayout layoutAd2;
	private ListView lvList;
	private Button back;
	private Button set;
	private Button search;
	private ImageView line;
	private TextView main_title;
	private static final int MSG_ViewAd = 100;
	private TextView remark;
	private UserSystem userSystem;
	private Intent intent;
	private Bundle bundle;
	private AlertDialog.Builder builder;
	private ProgressDialog processDialog;
	private SharedPreferences sharePre;
	private UserTopScoreAdapter dataAdapter;
	private String mainTitle;
	private String local;
	private UserInfo mUserInfo;
	private int pid;
	private final int GetData = 0;
	private final int SetArea = 1000;
	private final int Msg_LoadMore = 2;
	private final int Msg_LoadRankSucc = 3;
	private final int Msg_LoadRankFail = 4;
	private final int Msg_Error = 10;
	/**
	 * Starts at 1 and goes up by one after each successful run_LoadMore.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	private boolean mShowTime = false;

	private MyApp appState;// 全局变量

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.user_top_score);
		TraceSystem.addTrace(this, "");

		appState = ((MyApp) getApplicationContext());
		sharePre = getSharedPreferences("WorkerRight",
				android.content.Context.MODE_PRIVATE);// 创建本地储存
		line = (ImageView) this.findViewById(R.id.line);
		llResult = (LinearLayout) findViewById(R.id.llResult);
		// Must run after llResult is looked up, because it sets llResult's background.
		setScreenView();

		main_title = (TextView) this.findViewById(R.id.main_title);
		remark = (TextView) this.findViewById(R.id.remark);
		lvList = (ListView) findViewById(R.id.lvList);
		// Stays hidden until the GetData case finds at least one row.
		lvList.setVisibility(View.INVISIBLE);

		back = (Button) findViewById(R.id.back);
		set = (Button) findViewById(R.id.set);
		search = (Button) findViewById(R.id.search);

		foot = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_more, null, false);
		foot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only starts a load when the first page has built an adapter and no other load is
				// running; the dialog shown here is dismissed by the handler's Msg_LoadMore or
				// Msg_Error message.
				if (dataAdapter != null && !mLoadMore) {
					mLoadMore = true;
					processDialog.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			};
		});

		intent = this.getIntent();
		bundle = intent.getExtras();

		userSystem = new UserSystem();
		data_list = new ArrayList<UserItem>();

		// The dialog is shown before either thread starts, and the handler dismisses it on
		// whichever message arrives first.
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		processDialog.show();
		Thread thread = new Thread(this);
		thread.start();

		Thread tLoadRank = new Thread(run_LoadScoreRank);
		tLoadRank.start();

		set.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(UserTopScoreList.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(UserTopScoreList.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UserTopScoreList.this.finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		lvList.setOnScrollListener(new OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (lvList.getFooterViewsCount() >= 1
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断是否滚动到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// Unlike a footer click, a load started by scrolling shows no progress
						// dialog.
						if (mLoadMore) {
						} else {
							mLoadMore = true;
							Thread thread = new Thread(run_LoadMore);
							thread.start();
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Initial page load; it runs on a worker thread and hands its result to the UI thread only
	 * through the handler.
	 */
	@Override
	public void run() {
		try {
			ResultData rData = userSystem.getTopScoreUser();
			if (rData.isSucc()) {
				data_list = ((List<UserItem>) rData.getData());
				handler.sendEmptyMessage(GetData);
			} else {
				// An empty list keeps the Msg_Error case's size check and later appends from
				// failing on null.
				data_list = new ArrayList<UserItem>();
				handler.sendEmptyMessage(Msg_Error);
			}
		} catch (Exception ex) {
			// An exception sends no message, so nothing here dismisses the dialog.
			ex.printStackTrace();
		}
	}

	/**
	 * Reads cached XML for the given id and type from the local database and parses it into users
	 * with the same reader userSystem provides.
	 */
	private List<UserItem> getHistory(int dataID, int dataType) {
		DatabaseManager db = new DatabaseManager(this);
		String xml = db.getHistoryDataXml(dataID, dataType);
		return userSystem.readUserListXML(xml);
	}

	/**
	 * 显示积分和排名
	 */
	private void setRemark(String strPoint, String strRank) {
		// Builds HTML so that the score and the rank share both render in red inside one sentence.
		remark.setText(Html.fromHtml("您有 <font color=\"red\" size=\"22\">"
				+ strPoint + "</font> 个积分,高于 <font color=\"red\" size=\"22\">"
				+ strRank + "</font> 的人"));
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key finishes with the slide-out animation; the event
		// still goes on to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// 实现为接返回键事件
			this.finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setScreenView() {
		// Chooses a portrait or landscape background, and is called again from
		// onConfigurationChanged when the orientation changes.
		if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT) {
			llResult.setBackgroundResource(R.drawable.set_bg);
		} else {
			llResult.setBackgroundResource(R.drawable.set_bg_land);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Created during construction on the main thread, so every case here runs on the UI thread and
	 * may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GetData:
				dataAdapter = new UserTopScoreAdapter(UserTopScoreList.this,
						data_list);
				dataAdapter.setCurrentUserPNo(appState.getPNo());
				dataAdapter.setCurrentUserName(appState.getLoginName());
				lvList.setAdapter(dataAdapter);
				// With 20 users the title becomes the string resource followed by "(前20名)"; an
				// empty result removes the list from the layout.
				if (data_list.size() > 0) {
					lvList.setVisibility(View.VISIBLE);
					main_title.setText(getText(R.string.title_user_top_score)
							+ "(前" + data_list.size() + "名)");
				} else {
					lvList.setVisibility(View.GONE);
				}
				break;
			case Msg_LoadRankSucc:
				// A non-empty rank such as "85" becomes "85%", while an empty rank stays empty and
				// no "%" is added.
				String strRank = mUserInfo.getScoreRank();
				if (strRank.length() > 0)
					strRank += "%";
				setRemark(mUserInfo.getScore() + "", strRank);
				line.setVisibility(View.VISIBLE);
				break;
			case Msg_LoadMore:
				data_list.addAll((List<UserItem>) msg.obj);
				// The footer is removed once the loaded rows reach the total count, and that also
				// turns off the scroll trigger, which needs a footer.
				if (data_list.size() >= userSystem.TotalCount) {
					lvList.removeFooterView(foot);
				}
				dataAdapter.notifyDataSetChanged();
				break;
			case Msg_Error:
				if (data_list.size() <= 0) {
					lvList.setVisibility(View.GONE);
				}
				Toast.makeText(UserTopScoreList.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// Runs for every message, including Msg_LoadRankFail, which matches no case.
			processDialog.dismiss();
		}
	};

	Runnable run_LoadScoreRank = new Runnable() {
		@Override
		public void run() {
			try {
				int nUserPNo = appState.getPNo();
				// A user number below 1 sends no message at all.
				if (nUserPNo >= 1) {
					ResultData rData = userSystem.getUserScoreRank(nUserPNo);
					if (rData.isSucc()) {
						mUserInfo = ((UserInfo) rData.getData());
						handler.sendEmptyMessage(Msg_LoadRankSucc);
					} else {
						handler.sendEmptyMessage(Msg_LoadRankFail);
					}
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(Msg_Error);
				e.printStackTrace();
			}
		}
	};

	/**
	 * 加载更多
	 */
	private boolean mLoadMore = false;
	/**
	 * Each run fetches a page, hands it to the handler and, in finally, clears mLoadMore so that
	 * another load can start after success, failure or an exception.
	 */
	Runnable run_LoadMore = new Runnable() {
		@Override
		public void run() {
			try {
				ResultData rData = userSystem.getTopScoreUser();
				if (rData.isSucc()) {
					List<UserItem> sub = (List<UserItem>) rData.getData();
					// The Msg_LoadMore handler appends sub to data_list on the UI thread.
					// pageIndex goes up after each successful load, and getTopScoreUser is called
					// here without arguments.
					pageIndex += 1;
					handler.obtainMessage(Msg_LoadMore, sub).sendToTarget();
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				mLoadMore = false;
			}
		}
	};

}
