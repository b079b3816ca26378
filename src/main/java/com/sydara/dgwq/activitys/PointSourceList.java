/*
 * Screen for earning points. It lists the fixed ways to earn them, daily sign-in and recommending
 * the app, and shows the logged-in user's current points. Sign-in and the points lookup run on
 * worker threads and report to one handler. The handler shows toasts and the points. After a
 * successful sign-in it records the date and user in preferences and reloads the points. onResume
 * reloads the points each time, so returning from Login or RecommendDownload refreshes them.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.PointSourceItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.wradapter.PointSourceListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 赚积分：列出获取积分的途径（每日签到、推广软件），并显示当前用户的积分。
 */
public class PointSourceList extends Activity {
	private static final int MSG_SignScoreSucc = 1;
	private static final int MSG_SignScoreFail = 2;
	private static final int MSG_LoadUserInfoSucc = 3;
	private static final int MSG_LoadUserInfoFail = 4;
	private final int RC_Login = 1;
	private Button back;
	private TextView tvPoint;
	private ListView lvList = null;
	private PointSourceListAdapter adapter = null;
	private List<PointSourceItem> itemsSource;
	private ProgressDialog processDialog;
	private UserSystem manUser;
	private MyApp appState;
	private SharedPreferences sharePre;
	private Intent intent;
	/**
	 * Read from appState on the main thread before each worker starts; the runnables use this
	 * copy.
	 */
	private int userPNo = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.point_source_list);
		TraceSystem.addTrace(this, "");
		manUser = new UserSystem();
		appState = (MyApp) getApplicationContext();
		// The same "WorkerRight" preferences file that ContentBase reads the font size from.
		sharePre = getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");

		tvPoint = (TextView) findViewById(R.id.tvPoint);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		lvList = (ListView) findViewById(R.id.lvList);
		// Must run before the adapter is built, because the adapter is given itemsSource.
		setSourceListData();
		adapter = new PointSourceListAdapter(PointSourceList.this, itemsSource);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				PointSourceItem item = itemsSource.get(pos);
				// Type 1 is sign-in and type 2 is recommend, set in setSourceListData; other ids
				// do nothing.
				switch (item.getTypeID()) {
				case 1:// 签到
					signScore();
					break;
				case 2:// 推广软件
					intent = new Intent(PointSourceList.this, RecommendDownload.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		loadUserInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Rows are built here; their type ids must match the click switch.
	 */
	private void setSourceListData() {
		itemsSource = new ArrayList<PointSourceItem>();
		// The share row gets a remark only when this score is above 0; otherwise it has no remark.
		int score = appState.getRecommendDownloadScore();

		PointSourceItem psItem = new PointSourceItem();
		psItem.setTypeID(1);
		psItem.setTitle(getText(R.string.score_sign_title).toString());
		psItem.setRemark(getText(R.string.score_sign_remark).toString());
		psItem.setNextResourceID(R.drawable.add_point);
		itemsSource.add(psItem);

		PointSourceItem psItem2 = new PointSourceItem();
		psItem2.setTypeID(2);
		psItem2.setTitle(getText(R.string.score_share_title).toString());
		if (score > 0) {
			psItem2.setRemark(String.format(getText(R.string.score_share_remark)
					.toString(), score));
		}
		itemsSource.add(psItem2);
	}

	private void loadUserInfo() {
		userPNo = appState.getPNo();
		// A number below 1 means nobody is logged in, so no lookup is made.
		if (userPNo < 1) {
			tvPoint.setText("登录后可签到获取积分");
		} else {
			Thread t = new Thread(run_LoadUserInfo);
			t.start();
		}
	}

	/**
	 * One sign-in per user per day on this device: the last date and user are kept in
	 * Sign_Date / Sign_UserPNo, the same keys the points screen uses.
	 */
	private void signScore() {
		userPNo = appState.getPNo();
		if (userPNo < 1) {
			Toast.makeText(PointSourceList.this, "必须登录才能送积分",
					Toast.LENGTH_SHORT).show();
			// After logging in, onResume reloads the score.
			Intent iLogin = new Intent(PointSourceList.this, Login.class);
			startActivityForResult(iLogin, RC_Login);
			overridePendingTransition(R.anim.right2left, R.anim.hold);
			return;
		}
		// The day comes from the device's local calendar. Sign-in is blocked only when both the
		// stored date and the stored user match, so another user can still sign in on the same
		// day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String today = dateFormat.format(new Date());
		String lastSignDate = sharePre.getString("Sign_Date", "");
		int lastSignUserPNo = sharePre.getInt("Sign_UserPNo", 0);
		if (lastSignDate.equalsIgnoreCase(today) && lastSignUserPNo == userPNo) {
			Toast.makeText(PointSourceList.this, "一天只能送一次积分，明天再来吧",
					Toast.LENGTH_SHORT).show();
		} else {
			// The handler dismisses this dialog when the sign-in result arrives.
			processDialog.show();
			Thread signThread = new Thread(run_SignScore);
			signThread.start();
		}
	}

	Runnable run_SignScore = new Runnable() {
		public void run() {
			boolean succ = manUser.signScore(userPNo);
			if (succ) {
				handler.sendEmptyMessage(MSG_SignScoreSucc);
			} else {
				// Every failure from signScore shows the "only once per day" toast.
				handler.sendEmptyMessage(MSG_SignScoreFail);
			}
		}
	};

	Runnable run_LoadUserInfo = new Runnable() {
		public void run() {
			try {
				ResultData result = manUser.getUserInfo(userPNo);
				if (result.isSucc()) {
					Message msg = new Message();
					msg.obj = result.getData();
					msg.what = MSG_LoadUserInfoSucc;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(MSG_LoadUserInfoFail);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_LoadUserInfoFail);
			}
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The date and user are stored only after the server reports success, and then the
			// points are reloaded.
			case MSG_SignScoreSucc:
				Toast.makeText(PointSourceList.this, "送积分成功", Toast.LENGTH_SHORT).show();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				SharedPreferences.Editor shareSign = getSharedPreferences(
						"WorkerRight", Context.MODE_PRIVATE).edit();
				shareSign.putString("Sign_Date", dateFormat.format(new Date()));
				shareSign.putInt("Sign_UserPNo", userPNo);
				shareSign.commit();
				Thread t = new Thread(run_LoadUserInfo);
				t.start();
				break;
			case MSG_SignScoreFail:
				Toast.makeText(PointSourceList.this, "一天只能送一次积分，明天再来吧",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_LoadUserInfoSucc:
				UserInfo info = (UserInfo) msg.obj;
				// Shows the points from the UserInfo that run_LoadUserInfo placed in obj.
				tvPoint.setText("目前积分:" + info.getScore());
				break;
			case MSG_LoadUserInfoFail:
				Toast.makeText(PointSourceList.this, "获取积分失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			}
			// Runs for every message, including points loads started without showing the dialog.
			processDialog.dismiss();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
