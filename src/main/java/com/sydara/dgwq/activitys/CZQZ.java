/*
 * Shows the investigation-and-evidence screen. It fills a short and a long remark text from two
 * numbered constant entries, shows the logged-in user's points, and its buttons open the search,
 * points-centre and lawyer-list screens. The remarks come from MainTab.constList when that list is
 * non-empty, and otherwise from a background LoadMoreRemarkThread. Both paths store the text
 * through saveRemark into mShortRemark and mLongRemark, then post MSG_LoadRemarkInfoSucc so the
 * handler copies them into the views on the UI thread. Each onResume starts run_LoadUserInfo for a
 * logged-in user (PNo of at least 1), and its outcome reaches the handler as a success or failure
 * message.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;

import java.util.List;

/**
 * “调查取证”界面。
 */
public class CZQZ extends Activity {

	private Button btnLawyer;
	private Button back;
	private Button search;
	private Button btn_add_point;
	private Intent intent;
	private MyApp appState;
	private ToolSystem manTool;
	private UserSystem manUser;
	// 调查取证标题
	private TextView title;
	// 短备注内容
	private TextView content;
	// 长备注内容
	private TextView tvRemark;
	// 当前积分
	private TextView tvPoint;
	// 账户余额
	private TextView tvMoney;
	// 查看律师
	private TextView tvLawyer;

	private ProgressDialog processDialog;
	private String mShortRemark = "";
	private String mLongRemark = "";
	/**
	 * Message codes shared by the worker code and the handler; they only need to be distinct from
	 * each other within this handler.
	 */
	private static final int MSG_LoadUserInfoSucc = 3;
	private static final int MSG_LoadRemarkInfoSucc = 4;
	private static final int MSG_LoadUserInfoFail = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.czqz);
		TraceSystem.addTrace(this, "");

		manUser = new UserSystem();
		manTool = new ToolSystem();
		appState = ((MyApp) getApplicationContext());

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");

		tvPoint = (TextView) findViewById(R.id.tvPoint);
		tvMoney = (TextView) findViewById(R.id.tvMoney);

		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);

		tvRemark = (TextView) findViewById(R.id.tvRemark);

		title.setText("调查取证");

		tvLawyer = (TextView) findViewById(R.id.tvLawyer);
		tvLawyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CZQZ.this, LawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		// 读取短、长备注信息
		if (MainTab.constList.size() < 1) {
			// Joins both numbers into one comma-separated string, "111809,111810", so a single
			// request asks for both remarks.
			String strAllPNo = String.format("%s,%s", 111809, 111810);
			LoadMoreRemarkThread tAllRemark = new LoadMoreRemarkThread(strAllPNo);
			tAllRemark.start();
		} else {
			// Cached path: each matching entry posts its own success message, so with both entries
			// present the handler runs twice. On the first run one remark may still be empty;
			// after the second run both are shown.
			for (ConstContentItem item : MainTab.constList) {
				if (item.getPNo() == 111809 || item.getPNo() == 111810) {
					saveRemark(item.getPNo(), item.getContent());
					handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
				}
			}
		}

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 搜索栏
				intent = new Intent(CZQZ.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		btn_add_point = (Button) findViewById(R.id.btn_add_point);
		btn_add_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 积分中心
				intent = new Intent(CZQZ.this, Point.class);
				Bundle buddle = new Bundle();
				buddle.putBoolean("showBack", true);
				intent.putExtras(buddle);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		btnLawyer = (Button) findViewById(R.id.btnLawyer);
		btnLawyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 点击“查看相关律师”按钮
				intent = new Intent(CZQZ.this, LawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
	}

	/**
	 * 按编号保存短、长备注信息
	 */
	private void saveRemark(int constPNo, String remark) {
		// 保存短备注信息
		if (constPNo == 111809) {
			// Only 111809 and 111810 are kept; any other number falls through both branches and
			// leaves both fields unchanged.
			mShortRemark = remark;
		} else if (constPNo == 111810) {
			// 保存长备注信息
			mLongRemark = remark;
		}
	}

	/**
	 * 一次性获取多个系统备注信息
	 */
	private class LoadMoreRemarkThread extends Thread {
		private String constPNos;

		public LoadMoreRemarkThread(String constPNos) {
			this.constPNos = constPNos;
		}

		@Override
		public void run() {
			// Runs the fetch off the UI thread and writes the remark fields here, which the
			// handler reads after the message arrives. When the result is not successful nothing
			// is posted, so both remark views keep their layout text.
			ResultData result = manTool.GetConstContentMore(constPNos);
			if (result.isSucc()) {
				List<ConstContentItem> items = manTool.readMoreContentXML(result.getData().toString());
				// 保存短、长备注信息
				for (ConstContentItem item : items) {
					saveRemark(item.getPNo(), item.getContent());
				}
				// A single message is posted after every item has been saved, so the handler sees
				// both remarks together.
				handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
			}
		}
	}

	/**
	 * 每次进入“调查取证主界面”都查询一遍积分情况
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Skips the fetch when PNo is below 1, so a user who is not logged in keeps the layout's
		// point text; the runnable reads PNo again on its own thread.
		if (appState.getPNo() >= 1) {
			Thread t = new Thread(run_LoadUserInfo);
			t.start();
		}
		StatService.onResume(this);
	}

	/**
	 * 点击物理返回键关闭当前界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with the slide-out animation only on the first back press, ignoring key
		// repeats; the super call still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			CZQZ.this.finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	Runnable run_LoadUserInfo = new Runnable() {
		@Override
		public void run() {
			try {
				int userPNo = appState.getPNo();
				if (userPNo >= 1) {
					ResultData result = manUser.getUserInfo(userPNo);
					if (result.isSucc()) {
						// The data is cast to UserInfo and carried in msg.obj, because the point
						// views may only be updated on the main thread.
						UserInfo info = (UserInfo) result.getData();
						Message msg = new Message();
						msg.obj = info;
						msg.what = MSG_LoadUserInfoSucc;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(MSG_LoadUserInfoFail);
					}
				}
			} catch (Exception e) {
				// Any exception from the lookup is only printed and posts no message, so the point
				// views keep their previous text.
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LoadUserInfoSucc:
				// 用户信息获取成功，显示积分与账户余额
				UserInfo info = (UserInfo) msg.obj;
				int nPoint = info.getScore();
				int nMoney = 0;

				// Example: a score of 120 is shown as "目前积分:120"; the balance line is built from
				// nMoney, which is 0 here, giving "账户余额:0元".
				tvPoint.setText("目前积分:" + nPoint);
				tvMoney.setText("账户余额:" + nMoney + "元");

				processDialog.dismiss();
				break;
			case MSG_LoadUserInfoFail:
				// 获取用户信息失败
				processDialog.dismiss();
				Toast.makeText(CZQZ.this, "获取积分失败，请重试", Toast.LENGTH_LONG).show();
				break;
			case MSG_LoadRemarkInfoSucc:
				content.setText(mShortRemark);
				// The long remark is parsed as HTML so that its markup renders, while the short
				// remark is set as plain text.
				tvRemark.setText(Html.fromHtml(mLongRemark));
				break;
			}
		}
	};
}
