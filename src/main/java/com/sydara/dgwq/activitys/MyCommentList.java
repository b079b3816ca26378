/*
 * Shows the signed-in user's comments as a paged list. onCreate opens a progress dialog and starts
 * run() on a worker thread to fetch page 1 through CommentSystem.getCommentByUserPNo. run_LoadMore
 * fetches the next page when the footer row is clicked or the list is scrolled to its end. Worker
 * threads never touch views: they post GetData, Msg_LoadMore or Msg_Error to handler, which
 * rebuilds or extends the adapter, shows or removes the "more" footer against
 * commentSystem.TotalCount, and closes the dialog. pageIndex and data_list are shared between
 * worker threads and the UI thread, and mLoadMore keeps loads from overlapping.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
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
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.MyCommentListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyCommentList extends Activity implements Runnable {
	private static final int MSG_ViewAd = 100;
	private MyApp appState;
	private SharedPreferences sharePre;
	private Bundle bundle;
	private Intent intent;
	private CommentSystem commentSystem;
	private TextView main_title;
	private Button set, search, back;
	private String local;
	private List<CommentItem> data_list;
	private String mainTitle;
	private int pid;
	private final int GetData = 0, SetArea = 1000, Msg_LoadMore = 2,
			Msg_Error = 10;
	private ProgressDialog processDialog;
	private ListView lvList;
	private LinearLayout llResult;
	private AlertDialog.Builder builder;
	private MyCommentListAdapter dataAdapter;

	/**
	 * pageIndex is the last page already shown, starting at 1; it grows only after a later page
	 * arrives, so a failed page is requested again on the next trigger. pageSize is not sent with
	 * any request.
	 */
	private int pageIndex = 1, pageSize = 20;
	/**
	 * mLoadMore guards the scroll trigger and the footer and item-click paths, so only one load
	 * runs at a time.
	 */
	private volatile boolean mShowTime = false, mLoadMore = false;

	/**
	 * Opens a question read-only in QuestionDetail, passing dataType 1007, the same type the
	 * item-click code checks to choose this path.
	 */
	private void ViewQuestion(int nPKID) {
		bundle = new Bundle();
		bundle.putInt("id", nPKID);
		bundle.putInt("dataType", 1007);
		bundle.putString("mainTitle", "查看提问");
		bundle.putBoolean("isOnlyView", true);
		bundle.putBoolean("allowSaveHistory", true);
		intent = new Intent(MyCommentList.this, QuestionDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/**
	 * Runs on the UI thread; every message, whatever its code, ends by dismissing processDialog.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GetData:
				// The footer stays only while fewer items are held than the server's total; it is
				// added before setAdapter, the order older ListView versions need for a footer to
				// appear.
				if (data_list.size() < commentSystem.TotalCount)
					lvList.addFooterView(foot);
				else
					lvList.removeFooterView(foot);
				// A new adapter is built because run() replaced the data_list object, so an
				// earlier adapter would still hold the old list.
				dataAdapter = new MyCommentListAdapter(MyCommentList.this,
						data_list);
				lvList.setAdapter(dataAdapter);
				if (data_list.size() > 0)
					lvList.setVisibility(View.VISIBLE);
				else
					lvList.setVisibility(View.GONE);
				break;

			// msg.obj carries the page fetched by run_LoadMore; it is appended here rather than on
			// the worker so the adapter only sees data_list change on the UI thread.
			case Msg_LoadMore:
				data_list.addAll((List<CommentItem>) msg.obj);
				// Example: with TotalCount 45 and pages of 20, after page 2 the list holds 40 and
				// the footer stays; page 3 brings it to 45, so the footer is removed, which also
				// stops the scroll trigger.
				if (data_list.size() >= commentSystem.TotalCount)
					lvList.removeFooterView(foot);
				dataAdapter.notifyDataSetChanged();
				break;

			case Msg_Error:
				// The list is hidden only when nothing has loaded; a failed later page keeps the
				// rows already shown.
				if (data_list.size() <= 0)
					lvList.setVisibility(View.GONE);
				Toast.makeText(MyCommentList.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
			processDialog.dismiss();
		}
	};

	private View foot;

	private RelativeLayout layoutAd2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_comment);
		TraceSystem.addTrace(this, "");

		appState = ((MyApp) getApplicationContext());
		sharePre = getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);

		llResult = (LinearLayout) findViewById(R.id.llResult);

		setScreenView();

		main_title = (TextView) findViewById(R.id.main_title);
		lvList = (ListView) findViewById(R.id.lvList);
		// Stays INVISIBLE until GetData chooses between VISIBLE and GONE.
		lvList.setVisibility(View.INVISIBLE);
		back = (Button) findViewById(R.id.back);
		set = (Button) findViewById(R.id.set);
		search = (Button) findViewById(R.id.search);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is the "more" row; clicking it starts a load only once the first page has
		// produced an adapter and no load is running.
		foot = inflater.inflate(R.layout.list_more, null, false);
		foot.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				if (dataAdapter != null && !mLoadMore) {
					mLoadMore = true;
					processDialog.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}
		});

		intent = getIntent();
		bundle = intent.getExtras();

		commentSystem = new CommentSystem();

		data_list = new ArrayList<CommentItem>();
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		// The dialog is shown before the worker starts, so handler's dismiss closes it for the
		// first load.
		processDialog.show();
		Thread thread = new Thread(this);
		thread.start();

		set.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(MyCommentList.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(MyCommentList.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyCommentList.this.finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		lvList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer sits after the adapter's rows, so any position at or past getCount()
				// is the footer. Footer clicks can arrive here as well as through foot's own
				// listener, and mLoadMore stops the two from starting two loads.
				if (position >= dataAdapter.getCount()) {
					if (lvList.getFooterViewsCount() > 0 && !mLoadMore) {
						mLoadMore = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMore);
						thread.start();
						foot.clearFocus();
					}
				} else {
					CommentItem item = dataAdapter.getSelectedItem(position);
					int typeId = item.getDataTypeID();

					// Items of type 1007 open as a question through ViewQuestion; every other type
					// opens DataContent with the item's getDestPNo() as id and the item's own
					// type.
					if (typeId != 1007) {
						Bundle bundle = new Bundle();
						bundle.putInt("id", item.getDestPNo());
						bundle.putInt("dataType", typeId);
						bundle.putBoolean("ShowTime", true);
						Intent intent = new Intent(MyCommentList.this,
								DataContent.class);
						intent.putExtras(bundle);
						startActivity(intent);
						overridePendingTransition(R.anim.right2left, R.anim.hold);
					} else {
						ViewQuestion(item.getDestPNo());
					}
				}
			}
		});

		lvList.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (lvList.getFooterViewsCount() >= 1
						&& SCROLL_STATE_IDLE == scrollState) {
					// getCount() includes the footer, so this fires when the footer row is in view
					// after scrolling stops; this path starts a load without showing
					// processDialog.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (!mLoadMore) {
							mLoadMore = true;
							Thread thread = new Thread(run_LoadMore);
							thread.start();
						}
					}
				}
			}

			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
	}

	/**
	 * First-page load on a worker thread. On failure data_list is reset to empty so handler can
	 * test its size. An exception sends Msg_Error, so processDialog is still closed.
	 */
	@Override
	public void run() {
		try {
			// appState.getPNo() identifies the user whose comments are fetched; pageIndex is still
			// 1 here.
			ResultData data = commentSystem.getCommentByUserPNo(
					appState.getPNo(), pageIndex);
			if (data.isSucc()) {
				@SuppressWarnings("unchecked")
				List<CommentItem> list = (List<CommentItem>) data.getData();
				data_list = list;
				handler.sendEmptyMessage(GetData);
			} else {
				data_list = new ArrayList<CommentItem>();
				handler.sendEmptyMessage(Msg_Error);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(Msg_Error);
		}
	}

	/**
	 * 从历史记录中读取
	 */
	private List<CommentItem> getHistory(int dataID, int dataType) {
		DatabaseManager db = new DatabaseManager(this);
		String xml = db.getHistoryDataXml(dataID, dataType);
		List<CommentItem> items = commentSystem.readXML(xml);
		return items;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the sliding exit animation, and the event is still passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	Runnable run_LoadMore = new Runnable() {
		public void run() {
			try {
				int areaID = sharePre.getInt("AREA_ID", 0);
				// Requests pageIndex + 1, so the page number advances only after a successful
				// result.
				ResultData data = commentSystem.getCommentByUserPNo(
						appState.getPNo(), pageIndex + 1);
				if (data.isSucc()) {
					@SuppressWarnings("unchecked")
					List<CommentItem> sub = (List<CommentItem>) data.getData();
					// The page is appended on the UI thread by Msg_LoadMore, which then refreshes
					// the list.
					pageIndex++;

					handler.obtainMessage(Msg_LoadMore, sub).sendToTarget();
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(Msg_Error);
			} finally {
				mLoadMore = false;
			}
		}
	};

	/**
	 * Picks the portrait or landscape background; called from onCreate and again on each
	 * configuration change.
	 */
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
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
