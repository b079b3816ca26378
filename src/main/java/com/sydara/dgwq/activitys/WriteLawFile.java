/*
 * Shows the signed-in user's score and a balance, together with two remark texts, a short one and
 * a long one, on a screen with links to a lawyer list, points, and search. The remarks come from
 * the MainTab.constList cache when it has entries; otherwise LoadMoreRemarkThread fetches them on
 * a worker thread. Either way saveRemark stores the text in fields, and a MSG_LoadRemarkInfoSucc
 * message makes the handler copy them into the views. Each onResume starts run_LoadUserInfo again,
 * for user numbers of 1 or more, and it posts the score to the handler.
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

public class WriteLawFile extends Activity {
	private static final int MSG_LoadUserInfoSucc = 3;
	private static final int MSG_LoadRemarkInfoSucc = 4;
	private static final int MSG_LoadUserInfoFail = 5;

	private ToolSystem manTool;
	/**
	 * Start as empty strings so that the handler can render them before any remark has been
	 * loaded.
	 */
	private String mShortRemark ="";
	private String mLongRemark="";
	private UserSystem manUser;
	private Intent intent;
	private ProgressDialog processDialog;
	private Button back;
	private Button search;
	private Button btnLawyer;
	private Button btn_add_point;
	private TextView title;
	private TextView content;
	private TextView tvRemark;
	private TextView tvLawyer;
	private MyApp appState;// 全局变量

	private TextView tvPoint;// 积分
	private TextView tvMoney;// 钱

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.write_law_file);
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
		title.setText("出具法律文件");
		
		tvLawyer = (TextView) findViewById(R.id.tvLawyer);
		tvLawyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WriteLawFile.this, LawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,
						R.anim.hold);
			}
		});

		// 111803: 简短说明, 111807: 详细说明
		String strAllPNo = String.format("%s,%s", 111803, 111807);
		if (MainTab.constList.size() < 1) {
			LoadMoreRemarkThread tAllRemark = new LoadMoreRemarkThread(
					strAllPNo);
			tAllRemark.start();
		} else {
			// From the cache, a message is sent for each matching item, so the handler may run
			// twice; each run shows whatever both fields hold at that moment.
			for (ConstContentItem item : MainTab.constList) {
				if (item.getPNo() == 111803
						|| item.getPNo() == 111807) {
					saveRemark(item.getPNo(), item.getContent());
					handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
				}
			}
		}

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WriteLawFile.this.finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(WriteLawFile.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		btn_add_point = (Button) findViewById(R.id.btn_add_point);
		btn_add_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(WriteLawFile.this, Point.class);
				Bundle buddle = new Bundle();
				buddle.putBoolean("showBack", true);
				intent.putExtras(buddle);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,
						R.anim.hold);
			}
		});

		btnLawyer = (Button) findViewById(R.id.btnLawyer);
		btnLawyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(WriteLawFile.this, LawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the score shown is refreshed when the user comes back from
		// another screen.
		if (appState.getPNo() >= 1) {
			Thread t = new Thread(run_LoadUserInfo);
			t.start();
		}
		StatService.onResume(this);
	}

	Runnable run_LoadUserInfo = new Runnable() {
		@Override
		public void run() {
			try {
				int userPNo = appState.getPNo();
				if (userPNo >= 1) {
					// Any exception in this request is only printed and sends no message.
					ResultData rData = manUser.getUserInfo(userPNo);
					if (rData.isSucc()) {
						UserInfo item = (UserInfo) rData.getData();
						// 生产消息对象，并发送给主界面进行更新
						Message msg = new Message();
						msg.obj = item;
						msg.what = MSG_LoadUserInfoSucc;// 成功获取用户积分和金钱
						handler.sendMessage(msg);

					} else {
						handler.sendEmptyMessage(MSG_LoadUserInfoFail);// 获取个人积分失败
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// 实现为接返回键事件
			this.finish();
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
	 * Field-initialized during construction, so it already exists when onCreate sends messages
	 * through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LoadUserInfoSucc:
				UserInfo item = (UserInfo) msg.obj;
				int nPoint = item.getScore();
				// The balance shown is always 0 yuan; only the score comes from the loaded
				// UserInfo.
				int nMoney = 0;
				tvPoint.setText("目前积分:" + nPoint);
				tvMoney.setText("账户余额:" + nMoney + "元");
				processDialog.dismiss();
				break;
			case MSG_LoadUserInfoFail:
				processDialog.dismiss();
				Toast.makeText(WriteLawFile.this, "获取积分失败，请重试", Toast.LENGTH_LONG).show();
				break;
			case MSG_LoadRemarkInfoSucc:
				content.setText(mShortRemark);
				// The long remark is rendered as HTML, while the short remark is shown as plain
				// text.
				tvRemark.setText(Html.fromHtml(mLongRemark));
				break;
			}
		}
	};

	private void saveRemark(int constPNo,String remark){
		// Keys other than 111803 and 111807 are ignored.
		if(constPNo==111803){
			mShortRemark =remark;
		}else if(constPNo==111807){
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
			// Runs on its own thread. On failure no message is sent and both remark views stay
			// unchanged; on success the fields are written here and then read by the handler on
			// the UI thread.
			ResultData rData = manTool.GetConstContentMore(constPNos);
			if (rData.isSucc()) {
				List<ConstContentItem> items = manTool
						.readMoreContentXML(rData.getData().toString());
				for (ConstContentItem item : items) {
					saveRemark(item.getPNo(), item.getContent());
				}
				handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
			}
		}
	}
}
