/*
 * Shows a hire-a-lawyer screen with the user's score and two notice texts, plus buttons that open
 * the lawyer list, search and score pages. The notices come from the MainTab.constList cache when
 * it has entries; otherwise LoadMoreRemarkThread fetches them. Both paths store the texts through
 * saveRemark into mShortRemark and mLongRemark, then post MSG_LoadRemarkInfoSucc. The handler then
 * writes the texts into the views on the UI thread. On each resume with a user number of at least
 * 1, run_LoadUserInfo fetches user info on a new thread and posts a success or failure message to
 * the same handler.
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
import android.view.View.OnClickListener;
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

public class HireLawyer extends Activity {
	/**
	 * Message codes shared by the background workers and the handler; they only need to differ
	 * from each other.
	 */
	private static final int MSG_LoadUserInfoSucc = 3;
	private static final int MSG_LoadRemarkInfoSucc = 4;
	private static final int MSG_LoadUserInfoFail = 9;

	private TextView title, content;

	private Button back, search,btn_add_point,btnLawyer;

	private Intent intent;

	private MyApp appState;

	private UserSystem manUser;
	private ToolSystem manTool;

	private ProgressDialog processDialog;

	private TextView tvPoint, tvMoney, tvRemark,tvLawyer;

	/**
	 * These start empty so that a handler pass made before a text arrives shows blank text instead
	 * of null.
	 */
	private String mShortRemark = "", mLongRemark = "";

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hire_lawyer);

		TraceSystem.addTrace(this, "");

		manUser = new UserSystem();

		manTool = new ToolSystem();

		appState = ((MyApp) getApplicationContext());

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");

		tvPoint = (TextView) findViewById(R.id.tvPoint);

		tvMoney = (TextView) findViewById(R.id.tvMoney);

		title = (TextView) this.findViewById(R.id.title);

		content = (TextView) findViewById(R.id.content);

		tvRemark = (TextView) findViewById(R.id.tvRemark);

		title.setText("聘请律师");

		tvLawyer = (TextView) findViewById(R.id.tvLawyer);
		tvLawyer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HireLawyer.this, LawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);

			}
		});

		// 111804: 简短须知, 111808: 详细须知
		String strAllPNo = String.format("%s,%s", new Object[] {
				111804, 111808 });

		// With an empty cache, both notices are fetched in one request using the comma-joined
		// keys, e.g. "111804,111808".
		if (MainTab.constList.size() < 1) {

			LoadMoreRemarkThread tAllRemark = new LoadMoreRemarkThread(
					strAllPNo);
			tAllRemark.start();

		} else {

			// One message is posted per matching item, so with both entries cached the handler
			// runs twice. Messages are handled only after onCreate returns, so by then both texts
			// are already saved and each pass shows both.
			for (ConstContentItem item : MainTab.constList) {

				if (item.getPNo() == 111804
						|| item.getPNo() == 111808) {
					saveRemark(item.getPNo(), item.getContent());
					handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
				}

			}
		}

		back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		search = (Button) this.findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(HireLawyer.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);

			}
		});

		// 顾问积分
		btn_add_point = (Button) this.findViewById(R.id.btn_add_point);
		btn_add_point.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(HireLawyer.this, Point.class);
				Bundle buddle = new Bundle();
				buddle.putBoolean("showBack", true);

				intent.putExtras(buddle);

				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		//聘请律师
		btnLawyer = (Button) findViewById(R.id.btnLawyer);
		btnLawyer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(HireLawyer.this, LawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		

	}

	@Override
	protected void onResume() {
		super.onResume();

		// 展示财务信息
		if (appState.getPNo() >= 1) {
			Thread t = new Thread(run_LoadUserInfo);
			t.start();
		}

		StatService.onResume(this);
	}

	/**
	 * On the first press of the back key, the activity finishes with the slide-out animation; the
	 * event is still passed on to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 加载个人信息 *
	 */
	Runnable run_LoadUserInfo = new Runnable() {

		@Override
		public void run() {
			try {
				int userPNo = appState.getPNo();

				if (userPNo >= 1) {
					ResultData result = manUser.getUserInfo(userPNo);

					if (result.isSucc()) {
						UserInfo info = (UserInfo) result.getData();

						// The result goes through the handler because views may only be touched on
						// the UI thread.
						Message msg = new Message();
						msg.obj = info;
						msg.what = MSG_LoadUserInfoSucc;
						handler.sendMessage(msg);

					} else {

						handler.sendEmptyMessage(MSG_LoadUserInfoFail);

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			/* 当余额和积分加载成功时 */
			case MSG_LoadUserInfoSucc: {
				UserInfo info = (UserInfo) msg.obj;

				int nPoint = info.getScore();
                // The balance is always displayed as 0; only the score comes from UserInfo.
                int nMoney=0;
				tvPoint.setText("目前积分:" + nPoint);
				tvMoney.setText("账户余额:" + nMoney + "元");

				processDialog.dismiss();
			}
				break;

			/* 当余额和积分加载失败时 */
			case MSG_LoadUserInfoFail: {
				processDialog.dismiss();

				Toast.makeText(HireLawyer.this, "获取积分失败，请重试", Toast.LENGTH_LONG)
						.show();
			}
				break;

			/* 当须知加载完成后 */
			case MSG_LoadRemarkInfoSucc: {
				// The short notice is set as plain text, while the long one is parsed as HTML so
				// its markup renders.
				content.setText(mShortRemark);
				tvRemark.setText(Html.fromHtml(mLongRemark));
			}
				break;

			}
		}
	};

	/**
	 * Keys other than these two are ignored, so extra items leave both fields unchanged.
	 */
	private void saveRemark(int constPNo, String remark) {

		if (constPNo == 111804) {
			mShortRemark = remark;
		} else if (constPNo == 111808) {
			mLongRemark = remark;
		}

	}

	private class LoadMoreRemarkThread extends Thread {

		private String constPNos;

		public LoadMoreRemarkThread(String constPNos) {
			this.constPNos = constPNos;
		}

		@Override
		public void run() {

			// On failure, no message is posted and both notice views keep their current text.
			ResultData result = manTool.GetConstContentMore(constPNos);

			if (result.isSucc()) {
				// The response data is converted to a string and parsed into items; only the two
				// known keys are kept by saveRemark.
				List<ConstContentItem> items = manTool
						.readMoreContentXML(result.getData().toString());
				for (ConstContentItem item : items) {
					saveRemark(item.getPNo(), item.getContent());
				}
				handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);

			}
		}

	}

}
