/*
 * Shows the logged-in user's reward-lawyer records as a paged list that loads more rows when the
 * user scrolls to the end or taps the footer. onCreate reads the user number from the application
 * object; below 1 it opens Login for a result, otherwise it starts run_Load on a background
 * thread. The two runnables fetch pages through LawyerSystem and post message codes to the
 * handler, which builds or refreshes the adapter on the main thread and removes the footer once
 * the item count reaches man.TotalCount. pageIndex holds the last page fetched, and every handled
 * message dismisses the progress dialog.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.LawyerSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.RewardLawyerData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.RewardLawyerAdapter;

import java.util.ArrayList;
import java.util.List;

public class RewardLawyerList extends Activity{
	private MyApp appState;
	private ListView lv;
	private LawyerSystem man;
	private PublicSystem manPub;
	private List<RewardLawyerData> items;
	private Intent intent;
	private Bundle bundle;
	private Button back;
	private Button set,search;
	private LinearLayout llResult;// 主窗口
	private ProgressDialog processDialog;

	private final int DeleteMenuID = 1;
	private final int OpenMenuID = 2;
	private int userPNo = 0;// 用户id
	/**
	 * Number of the last page fetched: the first load asks for this page and each successful
	 * load-more adds one, so after two more-loads it is 3.
	 */
	private int pageIndex = 1;	
	/**
	 * Message codes the handler switches on; the runnables send them from the background thread.
	 */
	private final int Msg_FirstLoad = 1;
	private final int Msg_LoadMore = 2;
	private final int Msg_DelSucc = 3;
	private final int Msg_Error = -1;
	/**
	 * Request codes that onActivityResult switches on; RC_Login is passed to
	 * startActivityForResult when no user is logged in.
	 */
	private final int RC_View = 1;
	private final int RC_Login = 2;
	
	// 滚动翻页
	private View foot;
	/**
	 * Created only by the Msg_FirstLoad branch and null until then, which the footer tap checks
	 * before loading.
	 */
	private RewardLawyerAdapter adapter;
	/**
	 * The scroll path and the footer tap set this flag; run_LoadMore clears it in finally, so a
	 * second such load cannot start until the first finishes, success or failure.
	 */
	private boolean mLoadMore = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去掉应用程序的标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, or the platform throws.
		setContentView(R.layout.reward_lawyer_list);
		TraceSystem.addTrace(RewardLawyerList.this, "");
		manPub = new PublicSystem();
		man = new LawyerSystem();
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		llResult = (LinearLayout) findViewById(R.id.llResult);
		// llResult is looked up first because setScreenView sets its background.
		setScreenView();
		/** 获取自定义application */
		appState = ((MyApp) getApplicationContext());

		lv = (ListView) findViewById(R.id.lvList);
		// Stays hidden until the first load's handler shows it or sets it to GONE.
		lv.setVisibility(View.INVISIBLE);
		registerForContextMenu(lv);
		back = (Button) findViewById(R.id.back);
		set = (Button) findViewById(R.id.set);
		search = (Button) findViewById(R.id.search);
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(RewardLawyerList.this, com.sydara.dgwq.Set.class);
				startActivity(intent);
				RewardLawyerList.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(RewardLawyerList.this, com.sydara.dgwq.Search.class);
				startActivity(intent);
				RewardLawyerList.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				RewardLawyerList.this.overridePendingTransition(0,R.anim.left2right);
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer row serves both as the tap target and as the end marker the scroll listener
		// looks for.
		foot = inflater.inflate(R.layout.list_more, null, false);
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter check keeps a footer tap from starting a load-more before the first
				// page has been bound.
				if (adapter != null && !mLoadMore) {
					mLoadMore = true;
					processDialog.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}
		});
		// On older platform versions a footer must be added before setAdapter, which happens later
		// in the handler.
		lv.addFooterView(foot);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The footer sits after the data rows, so with 10 items it is position 10 and any
				// position at or past getCount() means the footer was clicked.
				if (position >= adapter.getCount()) {
					if (lv.getFooterViewsCount() > 0 && !mLoadMore) {
						mLoadMore = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMore);
						thread.start();
						foot.clearFocus();
					}
				} else {
					// The adapter wraps this same items list, so a data-row position indexes it
					// directly.
					RewardLawyerData item = items.get(position);
					openItem(item);
				}
			}
		});

		// 滚动加载
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// No footer means the handler has removed it because every record is loaded.
				if (lv.getFooterViewsCount() < 1)
					return;
				if (scrollState == SCROLL_STATE_IDLE) {
					// The count includes the footer, so the last visible position equals count
					// minus one only when the footer is on screen; this path starts loading
					// without showing the dialog.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						if(!mLoadMore){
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

		// A user number below 1 is treated as not logged in.
		userPNo = appState.getPNo();
		if (userPNo < 1) {
			Toast.makeText(this, "必须登录才能查看打赏律师日志", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, Login.class);
			bundle = new Bundle();
			intent.putExtras(bundle);
			// The answer arrives in onActivityResult under RC_Login, which starts the first load
			// if login succeeded.
			startActivityForResult(intent, RC_Login);
			overridePendingTransition(R.anim.right2left, R.anim.hold);
		} else {
			processDialog.show();
			Thread thread = new Thread(run_Load);
			thread.start();
		}
	}

	/**
	 * Passes the chosen record, serialized under "data", to the detail screen with a plain
	 * startActivity.
	 */
	private void openItem(RewardLawyerData item) {
		// 默认携带到一下个页面信息
		bundle = new Bundle();
		bundle.putSerializable("data", item);
		Intent intent = new Intent(this, RewardLawyerDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 选择返回，按类型处理
		switch (requestCode) {
		case RC_View:
			switch (resultCode) {
			case RESULT_OK:
				// When the returned flag is true, only the adapter is told to redraw; items itself
				// is not changed here.
				Bundle bunde = data.getExtras();
				boolean unFovarite = bunde.getBoolean("isUnRewardLawyerList", false);
				if (unFovarite) {
					int id = bunde.getInt("id", 0);
					int dataType = bunde.getInt("dataType", 0);
					// 更新UI
					adapter.notifyDataSetChanged();
				}
				break;
			}
			break;
		case RC_Login:// 登录返回
			if (resultCode == RESULT_OK) {
				Bundle bunde = data.getExtras();
				// Read again because login changes the stored user number.
				appState = ((MyApp) getApplicationContext());
				boolean isLogined = bunde.getBoolean("isLogined", false);
				if(isLogined){
					userPNo = appState.getPNo();
					processDialog.show();
					Thread thread = new Thread(run_Load);
					thread.start();
				}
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
		// Back with no key repeat closes with the slide-out animation; the event still goes on to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			RewardLawyerList.this.overridePendingTransition(0,R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Picks the portrait or landscape background; runs from onCreate and on each configuration
	 * change.
	 */
	private void setScreenView() {
		if(Util.ScreenOrient(this)==Configuration.ORIENTATION_PORTRAIT){
			llResult.setBackgroundResource(R.drawable.set_bg);
		}else{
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
	 * Runs off the main thread and replaces items as a whole; a failed fetch leaves an empty list
	 * and sends Msg_Error, while an exception is only printed and sends no message.
	 */
	Runnable run_Load = new Runnable() {
		@Override
		public void run() {
			try {
				if (userPNo < 1) {
					items = new ArrayList<RewardLawyerData>();
					handler.sendEmptyMessage(Msg_FirstLoad);
				}else{
					ResultData data = man
							.getRewardLawyerListByUser(pageIndex);
					if (data.isSucc()) {
						items = (List<RewardLawyerData>)data.getData();
						handler.sendEmptyMessage(Msg_FirstLoad);
					} else {
						items = new ArrayList<RewardLawyerData>();
						handler.sendEmptyMessage(Msg_Error);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Fetches the page after pageIndex, for example page 3 when pageIndex is 2, and advances
	 * pageIndex only when the fetch succeeds.
	 */
	Runnable run_LoadMore = new Runnable() {
		@Override
		public void run() {
			try {
				if (userPNo < 1) {
					// With no user number, items becomes a new empty list and Msg_LoadMore carries
					// no object.
					items = new ArrayList<RewardLawyerData>();
					handler.sendEmptyMessage(Msg_LoadMore);
				}else{
					ResultData data = man
							.getRewardLawyerListByUser(pageIndex + 1);
					if (data.isSucc()) {
						List<RewardLawyerData> sub = (List<RewardLawyerData>) data
								.getData();
						// The new page is handed to the Msg_LoadMore handler, which adds it to
						// the list the adapter shows on the main thread and tells the adapter.
						pageIndex += 1;
						handler.obtainMessage(Msg_LoadMore, sub).sendToTarget();
					} else {
						handler.sendEmptyMessage(Msg_Error);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				mLoadMore = false;
			}
		}
	};
	/**
	 * Created on the main thread at field setup, so handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_FirstLoad:
				// A new adapter over the current items list; later load-more pages are appended to
				// that same list.
				adapter = new RewardLawyerAdapter(RewardLawyerList.this, items);
				lv.setAdapter(adapter);
				if (items.size() > 0) {
					lv.setVisibility(View.VISIBLE);
				} else {
					lv.setVisibility(View.GONE);
				}
				// Removing the footer stops both the scroll and tap loaders, since each one needs
				// the footer present.
				if (items.size() >= man.TotalCount) {
					lv.removeFooterView(foot);
				}
				break;
			case Msg_LoadMore:
				// The object is null in the not-logged-in branch, so nothing is appended.
				if (msg.obj != null) {
					items.addAll((List<RewardLawyerData>) msg.obj);
				}
				if (items.size() >= man.TotalCount) {
					lv.removeFooterView(foot);
				}
				adapter.notifyDataSetChanged();
				break;
			// After a delete the list reloads through run_Load, which refetches page pageIndex and
			// replaces items.
			case Msg_DelSucc://删除成功后，刷新
				Toast.makeText(RewardLawyerList.this, "删除成功", Toast.LENGTH_SHORT).show();
				processDialog.show();
				Thread thread = new Thread(run_Load);
				thread.start();
				break;
				
			case Msg_Error:
				// The list is hidden only when it is empty, so rows already loaded stay visible
				// after a failed load-more.
				if (items.size() <= 0) {
					lv.setVisibility(View.GONE);
				}
				Toast.makeText(RewardLawyerList.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
			// Runs after every message, including scroll loads that never showed the dialog.
			processDialog.dismiss();
		}
	};
}
