/*
 * Shows the user's current points and a fixed menu of service entries, each of which opens another
 * activity, plus per-entry remark text held as server constants. setSourceListData builds the menu
 * locally. loadRemark then either fetches the remarks on a LoadMoreRemarkThread or copies them
 * from MainTab.constList, and saveRemark maps each constant number onto a menu type ID. onResume
 * reloads the user record on run_LoadUserInfo every time, and handler applies all results on the
 * UI thread. A "showBack" extra decides whether the back button is shown.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.PointSourceItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.wradapter.PointSourceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PointSpeedList extends Activity {
	private static final int MSG_LoadUserInfoSucc = 3;
	private static final int MSG_LoadRemarkInfoSucc = 4;
	private static final int MSG_LoadUserInfoFail = 5;
	private Button back, btn_add_point;
	private Intent intent;
	private Bundle bundle;
	private UserSystem manUser;
	private MyApp appState;
	private TextView tvPoint, tvMoney, tvLawyer;
	private ToolSystem manTool;
	private List<PointSourceItem> itemsSource;
	private ProgressDialog processDialog;
	private ListView lvList = null;
	private PointSourceListAdapter adapter = null;
	/**
	 * Set only by LoadMoreRemarkThread after a successful fetch, so later resumes skip the fetch;
	 * the MainTab.constList path leaves it false and runs again on each resume.
	 */
	private boolean isLoadRemark = false;
	private LinearLayout llLawyer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.point_speed_list);
		TraceSystem.addTrace(this, "");
		boolean nShowBack = true;
		intent = this.getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			// Defaults to true when the extra is absent, so the back button is hidden only when
			// the caller passes false.
			nShowBack = bundle.getBoolean("showBack", true);
		}
		manUser = new UserSystem();
		manTool = new ToolSystem();
		appState = (MyApp) this.getApplicationContext();
		processDialog = new ProgressDialog(PointSpeedList.this);
		String strTestPhoneText = "数据获取中...";
		processDialog.setMessage(strTestPhoneText);

		/* 绑定控件 */
		tvPoint = (TextView) this.findViewById(R.id.tvPoint);
		tvMoney = (TextView) this.findViewById(R.id.tvMoney);
		tvLawyer = (TextView) this.findViewById(R.id.tvLawyer);
		llLawyer = (LinearLayout) this.findViewById(R.id.llLawyer);
		llLawyer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PointSpeedList.this, LawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		back.setVisibility(nShowBack ? View.VISIBLE : View.GONE);

		btn_add_point = (Button) this.findViewById(R.id.btn_add_point);
		btn_add_point.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens Point with showBack true so that screen offers a way back here.
				intent = new Intent(PointSpeedList.this, Point.class);
				Bundle buddle = new Bundle();
				buddle.putBoolean("showBack", true);
				intent.putExtras(buddle);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		lvList = (ListView) this.findViewById(R.id.lvList);

		// itemsSource must exist before the adapter is built; saveRemark later changes items
		// inside this same list, and notifyDataSetChanged redraws them.
		setSourceListData();
		adapter = new PointSourceListAdapter(PointSpeedList.this, itemsSource);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// The branch is chosen by type ID, not by position, because the menu is ordered 1,
				// 2, 4, 6, 5; tapping position 3 therefore has type 6 and opens CZQZ.
				PointSourceItem item = itemsSource.get(pos);
				switch (item.getTypeID()) {
				case 1:
					intent = new Intent(PointSpeedList.this, AskLawyerMain.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 2:
					intent = new Intent(PointSpeedList.this, PhoneAskFast.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 3:
					intent = new Intent(PointSpeedList.this, PhoneAskLong.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 4:
					intent = new Intent(PointSpeedList.this, WriteLawFile.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 5:
					intent = new Intent(PointSpeedList.this, HireLawyer.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 6:
					intent = new Intent(PointSpeedList.this, CZQZ.class);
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

		// After one successful fetch the remarks are not requested again for this activity
		// instance.
		if (!isLoadRemark)
			loadRemark();

		// Runs on every resume, so the points shown are refreshed when the user returns, for
		// example from Point.
		new Thread(run_LoadUserInfo).start();
	}

	private void loadRemark() {
		// Joins the six constant numbers, one for each type 1 to 6, into one comma-separated
		// string so a single request fetches all of them.
		String strAllPNo = String
				.format("%s,%s,%s,%s,%s,%s", 111800, 111801,
						111802, 111803, 111804,
						111809);
		// If no constants are cached yet, the remarks are fetched from the server; otherwise each
		// matching cached entry is copied in and triggers a redraw message.
		if (MainTab.constList.size() < 1) {
			LoadMoreRemarkThread tAllRemark = new LoadMoreRemarkThread(strAllPNo);
			tAllRemark.start();
		} else {
			for (ConstContentItem item : MainTab.constList) {
				if ((item.getPNo() == 111800) || (item.getPNo() == 111801)
						|| (item.getPNo() == 111802)
						|| (item.getPNo() == 111803)
						|| (item.getPNo() == 111804) || (item.getPNo() == 111809)) {
					saveRemark(item.getPNo(), item.getContent());
					handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
				}
			}
		}
	}

	/**
	 * Builds five entries in on-screen order; each type ID here is the key that both the click
	 * switch and saveRemark match on.
	 */
	private void setSourceListData() {
		itemsSource = new ArrayList<PointSourceItem>();
		PointSourceItem item = new PointSourceItem();
		item.setTypeID(1);
		item.setLogoResourceID(R.drawable.icon_ask);
		item.setTitle("免费在线咨询");
		itemsSource.add(item);

		PointSourceItem item1 = new PointSourceItem();
		item1.setTypeID(2);
		item1.setLogoResourceID(R.drawable.icon_call);
		item1.setTitle("电话咨询");
		itemsSource.add(item1);

		PointSourceItem item2 = new PointSourceItem();
		item2.setTypeID(4);
		item2.setLogoResourceID(R.drawable.icon_flies);
		item2.setTitle("出具法律文件");
		itemsSource.add(item2);

		PointSourceItem item3 = new PointSourceItem();
		item3.setTypeID(6);
		item3.setLogoResourceID(R.drawable.icon_lawyer2);
		item3.setTitle("调查取证");
		itemsSource.add(item3);

		PointSourceItem item4 = new PointSourceItem();
		item4.setTypeID(5);
		item4.setLogoResourceID(R.drawable.icon_lawyer2);
		item4.setTitle("聘请律师");
		itemsSource.add(item4);
	}

	/**
	 * Started from onResume on a worker thread; its success and failure messages are the only
	 * ones that fill the point and balance labels.
	 */
	Runnable run_LoadUserInfo = new Runnable() {
		public void run() {
			try {
				int nUserPNo = appState.getPNo();
				// No request is made when PNo is below 1, so the labels keep their layout text.
				if (nUserPNo >= 1) {

					ResultData result = manUser.getUserInfo(nUserPNo);
					if (result.isSucc()) {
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
				e.printStackTrace();
			}
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LoadRemarkInfoSucc:
				adapter.notifyDataSetChanged();
				processDialog.dismiss();
				break;
			case MSG_LoadUserInfoSucc:

				UserInfo info = (UserInfo) msg.obj;
				int nPoint = info.getScore();
				// The balance text is built from a constant 0; only the points come from the user
				// record.
				int nMoney = 0;
				tvPoint.setText("目前积分:" + nPoint);
				tvMoney.setText("账户余额:" + nMoney + "元");

				processDialog.dismiss();
				break;
			case MSG_LoadUserInfoFail:
				processDialog.dismiss();
				Toast.makeText(PointSpeedList.this, "获取积分失败，请重试", Toast.LENGTH_LONG).show();
				break;
			}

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

	/**
	 * Fetches all the requested constants in one call, parses the returned XML, and stores each
	 * remark before sending one redraw message. On failure nothing is sent and isLoadRemark stays
	 * false, so the next resume tries again.
	 */
	private class LoadMoreRemarkThread extends Thread {

		private String constPNos = "";

		public LoadMoreRemarkThread(String aConstPNos) {
			this.constPNos = aConstPNos;
		}

		@Override
		public void run() {

			ResultData result = manTool.GetConstContentMore(constPNos);

			if (result.isSucc()) {
				List<ConstContentItem> items = manTool.readMoreContentXML(result.getData().toString());
				for (ConstContentItem item : items) {
					saveRemark(item.getPNo(), item.getContent());
				}
				handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
				isLoadRemark = true;
			}
		}
	}

	/**
	 * Maps 111800 to 111804 onto types 1 to 5 and 111809 onto 6; for example, 111803 gives type 4,
	 * the legal-document entry. Unknown numbers stay -1 and are ignored, and only the first item
	 * with the matching type is updated.
	 */
	private void saveRemark(int constPNo, String remark) {
		// Does nothing until the menu list has been built and is non-empty.
		if ((itemsSource != null) && (itemsSource.size() >= 1)) {
			int nTypeID = -1;
			if (constPNo == 111800) {
				nTypeID = 1;
			} else if (constPNo == 111801) {
				nTypeID = 2;
			} else if (constPNo == 111802) {
				nTypeID = 3;
			} else if (constPNo == 111803) {
				nTypeID = 4;
			} else if (constPNo == 111804) {
				nTypeID = 5;
			} else if (constPNo == 111809) {
				nTypeID = 6;
			}
			if (nTypeID >= 1) {

				for (PointSourceItem item : itemsSource) {
					if (item.getTypeID() == nTypeID) {
						item.setRemark(remark);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
