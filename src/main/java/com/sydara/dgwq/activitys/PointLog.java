/*
 * Shows the logged-in user's score log as a paged list, with a header line giving the user's name
 * and score. onCreate starts two worker threads: the activity's own run() fetches the first page
 * of pageSize rows, and run_LoadScoreInfo fetches the user record. Both threads post their results
 * to handler, which runs on the UI thread and is where those results reach the views. Later pages
 * come from run_LoadMore, started by tapping the footer or by scrolling to the end while the
 * footer is attached. The mLoadMore flag keeps those load threads from overlapping.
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
import com.sydara.dgwq.util.ScoreLogItem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.PointLogListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PointLog extends Activity implements Runnable {
	private static final int MSG_ViewAd = 100;
	// 变量定义和服务层初始化
	private MyApp appState;
	private TextView main_title;
	private ListView lvList;
	private Button back, set, search;
	private Intent intent;
	private Bundle bundle;
	private SharedPreferences sharePre;
	private UserSystem userSystem;
	private AlertDialog.Builder builder;
	private String local;
	private ProgressDialog processDialog;
	private PointLogListAdapter dataAdapter;
	private int pid;
	private List<ScoreLogItem> data_list;
	private View foot;// 更多页脚
	private LinearLayout llResult;
	private RelativeLayout layoutAd2;
	private String mainTitle;
	private final int GetData = 0;
	private final int SetArea = 1000;
	private final int Msg_LoadMore = 2;
	private final int Msg_Error = 10;
	private final int Msg_LoadUserInfoSucc = 3, Msg_LoadUserInfoFail = 4;
	/**
	 * pageIndex is the last page already loaded. run_LoadMore requests pageIndex + 1 and advances
	 * it only after a successful response, so a failed page is requested again on the next try;
	 * after the first page it is 1 and the next request asks for page 2.
	 */
	private int pageIndex = 1, pageSize = 20;// 当前页（首页从1开始）
	private boolean mShowTime = false;
	/**
	 * Set to true on the UI thread before a load thread starts and cleared in run_LoadMore's
	 * finally block, so a failure or exception also lets loading start again.
	 */
	private boolean mLoadMore = false;
	private TextView remark;
	private ImageView line;
	private UserInfo mUserInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.point_log);
		TraceSystem.addTrace(this, "");
		appState = (MyApp) this.getApplicationContext();
		sharePre = getSharedPreferences("WorkerRight", MODE_PRIVATE);

		llResult = (LinearLayout) findViewById(R.id.llResult);
		setScreenView();
		main_title = (TextView) this.findViewById(R.id.main_title);
		lvList = (ListView) this.findViewById(R.id.lvList);
		// The list stays hidden until the first page arrives and the GetData case chooses VISIBLE
		// or GONE.
		lvList.setVisibility(View.INVISIBLE);

		remark = (TextView) this.findViewById(R.id.remark);
		line = (ImageView) this.findViewById(R.id.line);
		back = (Button) this.findViewById(R.id.back);
		set = (Button) this.findViewById(R.id.set);
		search = (Button) this.findViewById(R.id.search);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated once, and the handler adds or removes this same view depending on
		// whether rows remain on the server.
		foot = inflater.inflate(R.layout.list_more, null, false);
		// Tapping the footer starts a load only when no load is running, and sets mLoadMore
		// like the scroll path does.
		foot.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (dataAdapter != null && mLoadMore == false) {
					mLoadMore = true;
					processDialog.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}
		});

		intent = this.getIntent();
		bundle = intent.getExtras();
		userSystem = new UserSystem();
		data_list = new ArrayList<ScoreLogItem>();

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		// The handler dismisses this dialog after every message, so the first message from either
		// thread closes it.
		processDialog.show();

		// Thread(this) runs this activity's run(), which fetches page pageIndex, that is page 1.
		Thread thread = new Thread(this);
		thread.start();

		Thread tLoadUserScore = new Thread(run_LoadScoreInfo);
		tLoadUserScore.start();

		set.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(PointLog.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(PointLog.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		lvList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// More rows are loaded only while the footer is attached, meaning fewer rows are
				// held than TotalCount; once the footer is removed, scrolling no longer starts
				// loads.
				if (lvList.getFooterViewsCount() >= 1) {
					// getCount includes the footer, so the footer itself must be the last visible
					// item: 20 rows plus the footer give a count of 21, and the last position must
					// be 20.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
							&& view.getLastVisiblePosition() == view.getCount() - 1) {
						// 下面这句是说 当前没有加载的时候可以继续加载
						if (mLoadMore == false) {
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
			}
		});
	}

	/**
	 * The name and score are placed inside red font tags, and Html.fromHtml turns that markup into
	 * styled text for the header.
	 */
	private void setRemark(String strName, String strPoint) {
		remark.setText(Html
				.fromHtml("用户:<font color=\"red\" size=\"22\">" + strName
						+ "</font>　积分:<font color=\"red\" size=\"22\">"
						+ strPoint + "</font>"));
	}

	/**
	 * Runs on the UI thread. Every case falls through to processDialog.dismiss(), so success,
	 * failure and error messages all close the dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GetData:

				// With 20 rows held and TotalCount 45, the footer is added so more pages can be
				// requested; with 45 of 45 it is removed.
				if (data_list.size() < userSystem.TotalCount) {
					lvList.addFooterView(foot);
				} else {
					lvList.removeFooterView(foot);
				}
				// The adapter wraps data_list itself. Msg_LoadMore later appends to this same list
				// and calls notifyDataSetChanged, so data_list must not be replaced after this.
				dataAdapter = new PointLogListAdapter(PointLog.this, data_list);

				lvList.setAdapter(dataAdapter);
				if (data_list.size() > 0) {
					lvList.setVisibility(View.VISIBLE);
				} else {
					lvList.setVisibility(View.GONE);
				}
				break;
			case Msg_LoadMore:
				// Each page is appended to the held rows, and the footer is dropped once the count
				// reaches TotalCount; for example, 40 + 5 rows gives 45 of 45.
				data_list.addAll((List<ScoreLogItem>) msg.obj);
				if (data_list.size() >= userSystem.TotalCount) {
					lvList.removeFooterView(foot);
				}
				dataAdapter.notifyDataSetChanged();
				break;
			case Msg_Error:
				// The list is hidden only when nothing has loaded yet; if a later page fails, the
				// rows already shown stay.
				if (data_list.size() <= 0) {
					lvList.setVisibility(View.GONE);
				}
				Toast.makeText(PointLog.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;
			case Msg_LoadUserInfoSucc:
				String rank = mUserInfo.getScoreRank();
				if (rank.length() > 0) {
					rank = rank + "%";
				}
				// mUserInfo is assigned on the worker thread before this message is sent, so it is
				// set by the time this case runs.
				setRemark(appState.getLoginName(),
						String.valueOf(mUserInfo.getScore()));
				line.setVisibility(View.VISIBLE);
				break;
			case Msg_LoadUserInfoFail:

				break;
			}

			processDialog.dismiss();
		}
	};

	Runnable run_LoadMore = new Runnable() {
		@Override
		public void run() {
			try {
				int area_id = sharePre.getInt("AREA_ID", 0);
				ResultData data = userSystem.getScoreLog(appState.getPNo(),
						pageSize, pageIndex + 1);
				if (data.isSucc()) {
					List<ScoreLogItem> sub_data = (List<ScoreLogItem>) data
							.getData();// 后端数据单独存储
					// The new rows are handed to the UI thread, which appends them and tells the
					// adapter when Msg_LoadMore is handled.
					pageIndex = pageIndex + 1;// 当前页数自增1
					handler.obtainMessage(Msg_LoadMore, sub_data).sendToTarget();
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Clears the flag after success, failure or an exception, so another load can
				// start.
				mLoadMore = false;
			}

		}

	};

	Runnable run_LoadScoreInfo = new Runnable() {
		public void run() {
			try {
				int nUserPNo = appState.getPNo();
				// A PNo below 1 skips the request and sends no message, and the header keeps its
				// layout text.
				if (nUserPNo >= 1) {

					ResultData result = userSystem.getUserInfo(nUserPNo);
					if (result.isSucc()) {
						mUserInfo = (UserInfo) result.getData();
						handler.sendEmptyMessage(Msg_LoadUserInfoSucc);
					} else {
						handler.sendEmptyMessage(Msg_LoadUserInfoFail);
					}
				}
			} catch (Exception ee) {
				// An exception here shows the same network-error toast as a failed page.
				handler.sendEmptyMessage(Msg_Error);
				ee.printStackTrace();
			}
		}
	};

	public void run() {
		try {

			ResultData data = userSystem.getScoreLog(appState.getPNo(),
					pageSize, pageIndex);
			if (data.isSucc()) {
				// The first page replaces data_list before GetData is sent, so the handler builds
				// its adapter over this list; on failure an empty list leaves the row count at 0.
				this.data_list = (List<ScoreLogItem>) data.getData();
				handler.sendEmptyMessage(GetData);
			} else {
				this.data_list = new ArrayList<ScoreLogItem>();

				handler.sendEmptyMessage(Msg_Error);
			}

		} catch (Exception e) {
			// An exception here sends no message, so the list stays invisible.
			e.printStackTrace();
		}
	}

	/**
	 * Reads cached XML for the given id and type from the local database and parses it with the
	 * same score-log reader that the server responses use.
	 */
	private List<ScoreLogItem> getHistory(int dataID, int dataType) {
		DatabaseManager db = new DatabaseManager(this);
		String xml = db.getHistoryDataXml(dataID, dataType);
		return userSystem.readScoreLogXML(xml);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picks the background again for the new orientation.
		setScreenView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with repeat count 0 finishes the activity with the same slide-out as the back
		// button; the event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setScreenView() {
		if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT) {
			llResult.setBackgroundResource(R.drawable.set_bg);
		} else {
			llResult.setBackgroundResource(R.drawable.set_bg_land);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the statistics library can time visits to this page.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
