/*
 * Shows a paged list of case items from CaseSystem, fetching each page on a background thread and
 * applying it to the ListView through the handler on the UI thread. onCreate starts the first
 * fetch through run(). On success the page's XML is saved in the background by SaveHistoryThread;
 * on failure a saved copy is read back through getHistory, and a toast notes that it came from
 * history. Later pages come from run_LoadMore, started by tapping the footer row or by scrolling
 * idle onto the last row, and are appended to data_list, the same list the adapter holds. The
 * mLoadMore flag stops a second load from starting while one is running.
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.sydara.dgwq.util.CaseItem;
import com.sydara.dgwq.util.CaseSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.CaseListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so that the first page fetch can run on a plain Thread started from
 * onCreate.
 */
public class CaseList extends Activity implements Runnable {
	private LinearLayout llResult, llSearch, llAsk;
	private TextView main_title;
	private Button back;
	private ListView lvList;
	private Intent intent;
	private Bundle bundle;
	/**
	 * run() replaces this whole list with the first page, the history copy or an empty list, and
	 * Msg_LoadMore then extends it in place; the adapter built in GetData wraps this same list
	 * object.
	 */
	private List<CaseItem> data_list;
	private CaseSystem caseSystem;
	private String mainTitle, local;
	private int pid;
	private MyApp appState;

	private final int GetData = 0;
	private final int SetArea = 1000;
	private AlertDialog.Builder builder;
	private SharedPreferences sharePre;
	private static final int MSG_ViewAd = 100;
	private RelativeLayout layoutAd2;

	private final int Msg_LoadMore = 2, Msg_Error = 10;
	private ProgressDialog processDialog;
	private CaseListAdapter dataAdapter;
	private final int RC_Ask = 2;
	/**
	 * pageIndex is the last page number loaded, starting at 1. run_LoadMore requests pageIndex + 1
	 * and increments it only after a successful fetch, so a failed page is requested again on the
	 * next trigger.
	 */
	private int pageIndex = 1, pageSize = 20;
	private View foot;
	private boolean mShowTime = false;
	/**
	 * Set before a load-more thread starts and cleared in run_LoadMore's finally block, so any
	 * trigger is ignored while a page is in flight.
	 */
	private boolean mLoadMore = false;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.case_list);
		TraceSystem.addTrace(this, "");

		appState = (MyApp) getApplicationContext();
		sharePre = this.getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);
		llResult = (LinearLayout) this.findViewById(R.id.llResult);
		this.setScreenView();

		main_title = (TextView) this.findViewById(R.id.main_title);
		lvList = (ListView) this.findViewById(R.id.lvList);
		// Stays hidden until the handler's GetData branch sets visibility from the number of items
		// loaded.
		lvList.setVisibility(View.INVISIBLE);

		llSearch = (LinearLayout) this.findViewById(R.id.llSearch);
		llSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bundle = new Bundle();
				bundle.putInt("searchType", 2);
				bundle.putString("mainTitle", "");
				intent = new Intent(CaseList.this, Search.class);
				intent.putExtras(bundle);
				startActivity(intent);
				CaseList.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		llAsk = (LinearLayout) this.findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				intent = new Intent(CaseList.this, AskLawyerMain.class);
				startActivity(intent);
				CaseList.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		back = (Button) this.findViewById(R.id.back);

		// Inflated once and reused; the handler adds or removes this same view as the list footer
		// depending on how many items remain.
		foot = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
			R.layout.list_more, null, false);

		foot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dataAdapter is null until the first GetData message, so taps made before the
				// first page is shown do nothing.
				if (dataAdapter != null && !mLoadMore) {
					mLoadMore = true;
					// Replaces the dialog held in the field; the handler dismisses whichever
					// dialog the field holds when the page arrives.
					processDialog = new ProgressDialog(CaseList.this);
					processDialog.setMessage("数据获取中...");
					processDialog.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}
		});

		intent = this.getIntent();
		bundle = intent.getExtras();
		caseSystem = new CaseSystem();
		data_list = new ArrayList<CaseItem>();

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		processDialog.show();
		Thread thread = new Thread(this);
		thread.start();

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CaseList.this.finish();
				CaseList.this.overridePendingTransition(0, R.anim.left2right);
			}
		});

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions at or beyond the adapter count belong to the footer. For example, with
				// 20 items loaded the footer sits at position 20, so tapping it requests page 2
				// instead of opening an item.
				if (arg2 >= dataAdapter.getCount()) {
					if (lvList.getFooterViewsCount() > 0 && !mLoadMore) {
						mLoadMore = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMore);
						thread.start();
						foot.clearFocus();
					}
				} else {
					CaseItem item = dataAdapter.getSelectedItem(arg2);
					bundle = new Bundle();
					bundle.putInt("id", item.getId());
					bundle.putInt("dataType", 2);
					Intent intent = new Intent(CaseList.this, DataContent.class);
					intent.putExtras(bundle);
					startActivity(intent);
					CaseList.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
				}
			}
		});

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到最后一行，加载更多的服务要在这里写
				if (lvList.getFooterViewsCount() >= 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1 && !mLoadMore) {
					mLoadMore = true;
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}

			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});

	}

	public void run() {
		try {
			// Runs on the thread started in onCreate, where pageIndex is still 1.
			ResultData data = caseSystem.getCaseList(pageIndex);
			if (data.isSucc()) {
				data_list = (List<CaseItem>) data.getData();

				// 异步进程保存历史资料
				SaveHistoryThread tSave = new SaveHistoryThread(-1, 2030, data.getXml());
				// -1 and 2030 are the same id and type that getHistory reads back, so the XML
				// saved here is what a later failed fetch falls back to.
				tSave.start();

				handler.sendEmptyMessage(GetData);

			} else {
				data_list = getHistory(-1, 2030);
				System.out.println("data_list:" + data_list.size());

				// The history copy is used only if it has more than one item; otherwise the list
				// is reset to empty and the service's error message is sent with Msg_Error.
				if (data_list != null && data_list.size() > 1) {
					Message msg = new Message();
					// obj set to true tells the GetData branch to show the history toast.
					msg.obj = true;
					msg.what = GetData;
					handler.sendMessage(msg);
				} else {
					data_list = new ArrayList<CaseItem>();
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

	// 获取历史资料
	private List<CaseItem> getHistory(int dataID, int dataType) {
		DatabaseManager db = new DatabaseManager(this);
		String xml = db.getHistoryDataXml(dataID, dataType);

		// 解析xml资料
		return caseSystem.readListXML(xml);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first key-down event, so holding Back finishes
		// the activity only once; the super call still runs afterward.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			CaseList.this.finish();
			CaseList.this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setScreenView() {
		// Called from onCreate and again from onConfigurationChanged, so the background follows
		// the current orientation.
		if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT) {
			llResult.setBackgroundResource(R.drawable.set_bg);
		} else {
			llResult.setBackgroundResource(R.drawable.set_bg_land);
		}
	}

	/**
	 * Created on the UI thread, so handleMessage runs there and every ListView and adapter change
	 * happens on that thread; every message ends by dismissing processDialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			boolean isHistory = false;
			switch (msg.what) {
				case GetData:
					// For example, with TotalCount 45 and 20 items loaded the footer is added;
					// load-more pages bring the count to 40 and then 60, and at that point the
					// Msg_LoadMore branch removes the footer.
					if (data_list.size() < caseSystem.TotalCount) {
						lvList.addFooterView(foot);
					} else {
						lvList.removeFooterView(foot);
					}

					// A fresh adapter wraps data_list, which the Msg_LoadMore branch later grows
					// in place before calling notifyDataSetChanged.
					dataAdapter = new CaseListAdapter(CaseList.this, data_list);
					lvList.setAdapter(dataAdapter);

					if (data_list.size() > 0) {
						lvList.setVisibility(View.VISIBLE);
					} else {
						lvList.setVisibility(View.GONE);
					}

					// Only the history path of run() sets obj, and it sets it to true; null means
					// the data was freshly fetched.
					if (msg.obj != null)
						isHistory = (Boolean) msg.obj;

					if (isHistory) {
						Toast.makeText(CaseList.this, getString(R.string.history_msg), Toast.LENGTH_SHORT)
							.show();
					}

					break;
				case Msg_LoadMore:
					data_list.addAll((List<CaseItem>) msg.obj);
					if (data_list.size() >= caseSystem.TotalCount) {
						lvList.removeFooterView(foot);
					}

					dataAdapter.notifyDataSetChanged();
					break;
				case Msg_Error:
					// A list that is already showing stays in place when a later page fails; only
					// an empty list is hidden.
					if (data_list.size() <= 0)
						lvList.setVisibility(View.GONE);
					Toast.makeText(CaseList.this, getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
					break;
			}
			processDialog.dismiss();
		}
	};

	Runnable run_LoadMore = new Runnable() {
		public void run() {
			try {
				sharePre.getInt("AREA_ID", 0);

				// Requests the page after the last one loaded.
				ResultData data = caseSystem.getCaseList(pageIndex + 1);
				if (data.isSucc()) {
					List<CaseItem> sub = (List<CaseItem>) data.getData();
					// The adapter holds data_list, so the page is handed to handler, which
					// appends it on the UI thread and then refreshes.
					pageIndex++;

					handler.sendMessage(handler.obtainMessage(Msg_LoadMore, sub));

				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Clearing the flag in finally allows loading again even after the fetch throws.
				mLoadMore = false;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the statistics service can time this screen.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on results for request code RC_Ask and passes the returned typeID and typeName
		// on to AskLawyerMain.
		if (requestCode == RC_Ask) {
			if (resultCode == Activity.RESULT_OK) {
				bundle = data.getExtras();
				if (bundle != null) {
					String typeName = bundle.getString("typeName");
					int typeID = bundle.getInt("typeID");
					Intent iAsk = new Intent(CaseList.this, AskLawyerMain.class);
					Bundle b = new Bundle();
					b.putInt("typeID", typeID);
					b.putString("typeName", typeName);
					iAsk.putExtras(b);
					startActivity(iAsk);
				}
			}
		}
	}

	// 保存历史资料
	private class SaveHistoryThread extends Thread {
		private String dataXml;
		private int dataID;
		private int dataType;

		public SaveHistoryThread(int dataID, int dataType, String dataXml) {
			this.dataID = dataID;
			this.dataType = dataType;
			this.dataXml = dataXml;
		}

		public void run() {
			try {
				DatabaseManager db = new DatabaseManager(CaseList.this);
				db.saveHistory(dataID, dataType, dataXml, System.currentTimeMillis());

			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	};

}
