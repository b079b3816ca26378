/*
 * Shows the signed-in lawyer's call licenses in a list, with paging, a context menu to view an
 * item or mark it used, and a refresh after the detail screen reports a close. Network calls run
 * on background threads: the activity's own run() loads the first list, run_LoadMore fetches later
 * pages, and CloseLicenseThread and run_GetData handle single items. Each background path reports
 * back by sending a code to handler, which changes views and the adapter on the UI thread.
 * processDialog is shown before each background job and dismissed in the handler. data_list is the
 * shared list that the adapter, the threads and the menus all read or change.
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
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.CallLicenseItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.MyCallLicenseListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements Runnable so that onCreate can start the first data load as new Thread(this).
 */
public class MyCallLicenseList extends Activity implements Runnable {

	private static final int MSG_ViewAd = 100;

	private Intent intent;
	private Bundle bundle;
	private String mainTitle;
	private TextView main_title;
	private UserSystem userSystem;
	private String local;

	private MyApp appState;

	/** 返回 */
	private Button back;

	private RelativeLayout layoutAd2;

	private ProgressDialog processDialog;

	private SharedPreferences sharePre;

	private LinearLayout llResult;

	// 上一级
	private int pid;

	private AlertDialog.Builder builder;

	/**
	 * Message codes for handler.what; each background result sends exactly one of these.
	 */
	private final int GetData = 0;
	private final int SetArea = 1000;
	private final int Msg_LoadMore = 2;
	private final int Msg_Error = 10;
	private final int Msg_CloseSucc = 3;
	private final int Msg_CloseFail = 4;
	private final int Msg_RefreshItem = 5;
	/**
	 * Request code passed to startActivityForResult in openItem and matched in onActivityResult.
	 */
	private final int RC_View = 1;

	/** 搜索对象 */
	private Button search;

	private Button set;

	// 数据适配器
	private MyCallLicenseListAdapter dataAdapter;

	private ListView lvList;

	// 底部的一些项
	private View foot;

	private List<CallLicenseItem> data_list;

	/**
	 * Last page loaded, 1-based; run() loads page 1, so run_LoadMore asks for pageIndex + 1.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;

	private boolean mShowTime = false;

	/**
	 * Set when a load-more thread starts and cleared in its finally block, so repeated footer
	 * clicks start at most one fetch at a time.
	 */
	private boolean mLoadMore = false;

	// 和上下文菜单相关的常量
	private final int DetailMenuID = Menu.FIRST;
	private final int CloseMenuID = Menu.FIRST + 1;

	/**
	 * Pno of the item last opened from the list; run_GetData re-fetches this item when the detail
	 * screen reports a close.
	 */
	private int selectedLicenseNo = -1;
	/**
	 * Fresh copy of the item fetched by run_GetData, whose status and dates Msg_RefreshItem copies
	 * onto the matching row.
	 */
	private CallLicenseItem selectedItem = null;

	// 事件处理对象
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every case falls through to the shared processDialog.dismiss() at the end, except
			// Msg_RefreshItem with no selectedItem, which returns early.
			switch (msg.what) {

			case GetData: {
				dataAdapter = new MyCallLicenseListAdapter(MyCallLicenseList.this, data_list);
				lvList.setAdapter(dataAdapter);
				if (data_list.size() > 0) {
					lvList.setVisibility(View.VISIBLE);
				} else {
					lvList.setVisibility(View.GONE);
				}
				break;
			}
			case Msg_LoadMore: {
				data_list.addAll((List<CallLicenseItem>) msg.obj);
				// Once the list holds every record, the "more" footer is removed; for example,
				// with TotalCount 40 and two pages of 20 loaded, size 40 >= 40 removes it.
				if (data_list.size() >= userSystem.TotalCount) {
					lvList.removeFooterView(foot);
				}
				dataAdapter.notifyDataSetChanged();
				processDialog.dismiss();
				break;
			}
			case Msg_CloseSucc: {
				dataAdapter.notifyDataSetChanged();
				processDialog.dismiss();
				Toast.makeText(MyCallLicenseList.this, "设置成功", Toast.LENGTH_SHORT).show();
				break;
			}
			case Msg_CloseFail: {
				processDialog.dismiss();
				Toast.makeText(MyCallLicenseList.this, "设置失败", Toast.LENGTH_SHORT).show();
				break;
			}
			case Msg_RefreshItem: {
				if (selectedItem != null) {
					int pno = selectedItem.getPno();
					for (CallLicenseItem item : data_list) {
						if (item.getPno() == pno) {
							item.setStatusID(selectedItem.getStatusID());
							item.setStatusName(selectedItem.getStatusName());
							item.setCloseDate(selectedItem.getCloseDate());
							item.setCustomCloseDate(selectedItem.getCustomCloseDate());
							break;
						}
					}
					dataAdapter.notifyDataSetChanged();
				} else {
					// Leaves without the trailing dismiss, so nothing on screen changes when no
					// item was fetched.
					return;
				}
				break;
			}
			case Msg_Error: {
				if (data_list.size() <= 0) {
					lvList.setVisibility(View.GONE);
				}
				Toast.makeText(MyCallLicenseList.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			}
			}
			processDialog.dismiss();
		}

	};

	/**
	 * 以下是创建此类窗口
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置窗口在无标题形式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置显示界面
		setContentView(R.layout.my_call_license_list);
		TraceSystem.addTrace(this, "");
		appState = (MyApp) getApplicationContext();
		sharePre = getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);
		llResult = (LinearLayout) this.findViewById(R.id.llResult);
		setScreenView();
		main_title = (TextView) this.findViewById(R.id.main_title);
		lvList = (ListView) this.findViewById(R.id.lvList);
		// Stays invisible until the GetData or Msg_Error case sets VISIBLE or GONE.
		lvList.setVisibility(View.INVISIBLE);
		// Long-pressing a row builds its menu in onCreateContextMenu.
		registerForContextMenu(lvList);
		back = (Button) this.findViewById(R.id.back);
		set = (Button) this.findViewById(R.id.set);
		search = (Button) this.findViewById(R.id.search);
		// 设置底部
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		foot = inflater.inflate(R.layout.list_more, null, false);
		foot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// No adapter yet means the first page has not arrived, so there is nothing to
				// append to.
				if (dataAdapter != null && !mLoadMore) {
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

		// 其他数据
		data_list = Collections.synchronizedList(new ArrayList<CallLicenseItem>());

		// One dialog is shared by the first load, load-more and close actions.
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");

		set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(MyCallLicenseList.this, Set.class);
				MyCallLicenseList.this.startActivity(intent);
				// 设置切换动画，从右边进入，左边退出
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(MyCallLicenseList.this, Search.class);
				MyCallLicenseList.this.startActivity(intent);
				// 设置切换动画，从右边进入，左边退出
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyCallLicenseList.this.finish();
				// 设置切换动画，从左边进入，右边退出
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		// 只有已登录的律师才能查看
		int pno = appState.getPNo();
		// A pno below 1 means no one is signed in; both this branch and the non-lawyer branch
		// close the screen before any fetch starts.
		if (pno < 1) {
			Toast.makeText(MyCallLicenseList.this, "必须是律师才能查看此功能", Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(0, R.anim.left2right);
		} else {
			if (!appState.isLawyer()) {
				Toast.makeText(MyCallLicenseList.this, "必须是律师才能查看此功能", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(0, R.anim.left2right);
			} else {
				// 获取数据
				processDialog.show();
				// Runs this activity's run() off the UI thread; its result comes back as GetData
				// or Msg_Error.
				Thread thread = new Thread(this);
				thread.start();
			}
		}
	}

	/**
	 * Marks one license as used on the server; runs off the UI thread and sends Msg_CloseSucc or
	 * Msg_CloseFail.
	 */
	private class CloseLicenseThread extends Thread {
		private int pno;

		public CloseLicenseThread(int pno) {
			this.pno = pno;
		}

		@Override
		public void run() {
			// The signed-in user's pno is sent along with the license pno.
			ResultData result = userSystem.closeCallLicense(pno, appState.getPNo());
			if (result.isSucc()) {
				// No break here, so every row with this pno is set to status 2; the Msg_CloseSucc
				// case then redraws the list.
				for (CallLicenseItem item : data_list) {
					if (item.getPno() == pno) {
						item.setStatusID(2);
						item.setStatusName("已用");
					}
				}
				handler.sendEmptyMessage(Msg_CloseSucc);
			} else {
				handler.sendEmptyMessage(Msg_CloseFail);
			}
		}
	}

	/**
	 * Records the pno in selectedLicenseNo so the result handler can re-fetch it, then opens the
	 * detail screen with it under the "id" extra.
	 */
	private void openItem(CallLicenseItem info) {
		int pno = info.getPno();
		selectedLicenseNo = pno;
		bundle = new Bundle();
		bundle.putInt("id", pno);
		intent = new Intent(MyCallLicenseList.this, CallLicenseDetail.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_View);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Guards the position, which can point past the data rows, for example at a footer row.
		if (info.position < data_list.size()) {
			CallLicenseItem fItem = data_list.get(info.position);
			menu.setHeaderTitle("操作");
			menu.add(0, DetailMenuID, 1, "查看详情");
			int statusID = fItem.getStatusID();
			// Status 2 is the used state that the close paths set, so an item already marked used
			// is not offered the close option.
			if (statusID != 2) {
				menu.add(0, CloseMenuID, 2, "设置为已用");
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		CallLicenseItem fItem;
		// Same bound check as the menu builder, since the list may change between building and
		// choosing.
		if (info.position < data_list.size()) {
			fItem = data_list.get(info.position);
			int menuID = item.getItemId();
			switch (menuID) {
			case DetailMenuID:
				openItem(fItem);
				break;
			case CloseMenuID:
				// 设置为已完成
				int userID = appState.getPNo();
				// The login and lawyer rules are checked again, since they are tested here at the
				// moment of the action rather than only in onCreate.
				if (userID < 1 || !appState.isLawyer()) {
					Toast.makeText(MyCallLicenseList.this, "必须登录，并且用户是律师才能操作", Toast.LENGTH_SHORT).show();
					break;
				}
				int licenseid = fItem.getPno();
				// The thread is started before the dialog is shown; its reply arrives only through
				// handler, which dismisses the dialog.
				CloseLicenseThread t = new CloseLicenseThread(licenseid);
				t.start();
				processDialog.show();
				break;
			}
		}
		// Returns the superclass result whether or not an item was handled.
		return super.onContextItemSelected(item);
	}

	/**
	 * 获取数据的
	 */
	@Override
	public void run() {
		try {
			// Page 1 for the signed-in user; data_list is replaced here, and the GetData case then
			// builds a new adapter around the new list.
			int pno = appState.getPNo();
			ResultData data = userSystem.getCallLicense(pno, 1);
			if (data.isSucc()) {
				data_list = Collections.synchronizedList((List<CallLicenseItem>) data.getData());
				handler.sendEmptyMessage(GetData);
			} else {
				data_list = Collections.synchronizedList(new ArrayList<CallLicenseItem>());
				handler.sendEmptyMessage(Msg_Error);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the next page of pageSize items and sends it as Msg_LoadMore, or sends Msg_Error on
	 * failure.
	 */
	Runnable run_LoadMore = new Runnable() {

		@Override
		public void run() {
			try {
				// Pages are 1-based and page 1 comes from run(), so the next request is pageIndex
				// + 1; pageIndex only advances after a successful fetch, so a failed page is asked
				// for again on the next click.
				ResultData data = userSystem.getAllCallLicense(pageSize, pageIndex + 1);
				if (data.isSucc()) {
					List<CallLicenseItem> sub = (List<CallLicenseItem>) data.getData();
					// The page is handed to the Msg_LoadMore handler, which appends it to
					// data_list on the UI thread.
					pageIndex++;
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

	/**
	 * Re-reads the item named by selectedLicenseNo; it sends Msg_RefreshItem only on success, so
	 * on failure the row keeps the local status 2 set in onActivityResult.
	 */
	Runnable run_GetData = new Runnable() {

		@Override
		public void run() {
			// Uses selectedLicenseNo from openItem, not the "id" extra returned by the detail
			// screen.
			ResultData data = userSystem.getCallLicenseByPNo(selectedLicenseNo);
			if (data.isSucc()) {
				selectedItem = (CallLicenseItem) data.getData();
				handler.sendEmptyMessage(Msg_RefreshItem);
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RC_View:
			switch (resultCode) {
			case RESULT_OK:
				// Only RESULT_OK with the extra "closed" set to true triggers a refresh; any other
				// result leaves the list as it is.
				Bundle bunde = data.getExtras();
				boolean closed = bunde.getBoolean("closed", false);
				if (closed) {
					int licensePNo = bunde.getInt("id", 0);

					// 重新获取对应项，刷新
					// 启动查询线程
					Thread tGetItem = new Thread(run_GetData);
					// Starts the server re-fetch first, then marks the row used locally so the
					// list changes at once; the later Msg_RefreshItem adds the server's status
					// name and close dates.
					tGetItem.start();

					// Matches on the "id" extra, defaulting to 0, and stops at the first match.
					for (CallLicenseItem item : data_list) {
						if (item.getPno() == licensePNo) {
							item.setStatusID(2);
							item.setStatusName("已用");
							break;
						}
					}
					dataAdapter.notifyDataSetChanged();
				}
				break;
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setScreenView() {
		// ScreenOrient returning 1 picks the portrait background; any other value picks the
		// landscape one, and onConfigurationChanged calls this again after a rotation.
		if (Util.ScreenOrient(this) == 1) {
			llResult.setBackgroundResource(R.drawable.set_bg);
		} else {
			llResult.setBackgroundResource(R.drawable.set_bg_land);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
