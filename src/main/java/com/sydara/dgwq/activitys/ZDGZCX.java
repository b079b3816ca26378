/*
 * Lets the user pick a province and look up its minimum wage, showing the text in a result dialog.
 * onCreate shows a progress dialog and starts run_getAreaData on a worker thread. That thread
 * fills all_areas from the application-wide cache, the network or the local history table, then
 * posts MSG_BindArea so BindArea fills the spinner on the main thread. The query button starts
 * run_result, which stores its text in the result field and posts MSG_RESULT or MSG_Error. The
 * handler dismisses the progress dialog after each message it handles.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.AreaData;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 最低工资查询
 */
public class ZDGZCX extends Activity {
	// 工具类
	private ToolSystem toolSystem;
	// 返回键
	private Button back;
	/**
	 * Written by run_result on the worker thread and read by the handler only after MSG_RESULT has
	 * been posted.
	 */
	private String result;

	private Bundle bundle;
	private final int RC_Ask = 2;
	/**
	 * 进入发起提问页面Button
	 */
	private LinearLayout llAsk;
	private Intent intent;

	// 地区选择列表
	private Spinner province;

	private List<AreaData> all_areas;// 所有地区列表

	/**
	 * Same order as provices_str, so a spinner position is also an index into this list.
	 */
	private List<AreaData> provinces;// 省
	private List<String> provices_str;

	// header显示
	private LinearLayout llResult;
	private LinearLayout llTitle;
	private SharedPreferences sharePre;

	/**
	 * Set in the query click handler and read when MSG_RESULT is handled, to prefix the result
	 * text.
	 */
	private String selectAreaName = "";

	private static final int MSG_RESULT = 1;
	private static final int MSG_BindArea = 2;// 绑定地区
	private static final int MSG_Error = 3;// 无网络或出错

	private Button compute;
	private TextView tv_result;
	private ProgressDialog progressDialog;

	private int mCityID = 0;

	/**
	 * Runs on the main thread, so views are touched here and not in the worker runnables.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESULT:

				if (result != null && result.length() >= 1) {
					// \r\n is replaced before the single \r and \n, so a Windows line end becomes
					// one break, not two. Html.fromHtml then turns each <br /> into a newline and
					// toString drops the markup, so "A\r\nB" ends up as "A\nB" after the area name
					// line.
					String strNonformat = selectAreaName + ":<br />"
							+ result.replace("\r\n", "<br />").replace("\r",
									"<br />").replace("\n", "<br />");
					Util.ShowResult(ZDGZCX.this,
							Html.fromHtml(strNonformat).toString());

				} else {
					Toast.makeText(ZDGZCX.this, "没有查询到此地区的最低工资", Toast.LENGTH_SHORT).show();
				}

				break;

			case MSG_BindArea:
				BindArea();
				break;
			case MSG_Error:

				Toast.makeText(ZDGZCX.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}

			// The dialog is dismissed after every handled message, including unknown codes that
			// fall to default.
			progressDialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zdgzcx);

		TraceSystem.addTrace(this, "");

		llResult = (LinearLayout) findViewById(R.id.llResult);
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		setScreenView();
		sharePre = getSharedPreferences("WorkerRight", MODE_PRIVATE);
		toolSystem = new ToolSystem();
		province = (Spinner) findViewById(R.id.province);

		back = (Button) findViewById(R.id.back);
		compute = (Button) findViewById(R.id.query);
		tv_result = (TextView) findViewById(R.id.tv_result);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		llAsk = (LinearLayout) findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				intent = new Intent(ZDGZCX.this,
						AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		compute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// getSelectAreaID returns 0 when provinces is not bound yet or nothing is
				// selected, so both cases show this toast.
				if (getSelectAreaID() < 1) {
					Toast.makeText(ZDGZCX.this,
							"必须选择要查询的地区。", Toast.LENGTH_SHORT).show();
					return;
				} else {
					progressDialog.show();

					Thread thread = new Thread(run_result);
					thread.start();
					// Safe to set after start(): the handler cannot process MSG_RESULT until this
					// click callback has returned on the main thread.
					selectAreaName = getSelectAreaName();
				}
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据获取中...");
		progressDialog.show();
		Thread thread = new Thread(run_getAreaData);
		thread.start();
	}

	/**
	 * 获取选择的地区ID
	 */
	private int getSelectAreaID() {
		int areaID = 0;
		try {
			// With an ArrayAdapter the selected item id equals the position. A missing selection
			// makes the index invalid, and the catch then leaves 0.
			areaID = provinces.get((int) province.getSelectedItemId()).getId();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return areaID;
	}

	/**
	 * 获取选择的地区名称
	 */
	private String getSelectAreaName() {
		String area = "";
		try {

			// Uses the same index as getSelectAreaID; any failure yields an empty name.
			area = provinces.get((int) province.getSelectedItemId()).getTitle();

		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return area;
	}

	Runnable run_result = new Runnable() {
		public void run() {
			try {
				int areaId = getSelectAreaID();
				// queryMinimumWage does network work, which is why this runs in its own Thread.
				ResultData resultData = toolSystem.queryMinimumWage(areaId);
				if (resultData.isSucc()) {
					result = resultData.getData().toString();

					handler.sendEmptyMessage(MSG_RESULT);
				} else {
					handler.sendEmptyMessage(MSG_Error);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}

	/**
	 * 设置屏幕显示
	 */
	private void setScreenView() {
		if (Util.ScreenOrient(this) == 1) {
			llResult.setBackgroundResource(R.drawable.set_bg);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);

		} else {
			llResult.setBackgroundResource(R.drawable.set_bg_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);

		}
	}

	Runnable run_getAreaData = new Runnable() {
		public void run() {
			try {

				// MyApp keeps the area list across activities, so the network or database is only
				// used while its list is still null.
				MyApp appState = ((MyApp) getApplicationContext());

				if (appState.getAreas() == null) {
					ResultData result = toolSystem.getAreaList();
					if (result.isSucc()) {
						all_areas = (List<AreaData>) result.getData();
						appState.setAreas(all_areas);
						// 更新缓存
						SaveHistoryThread tSave = new SaveHistoryThread(
								ZDGZCX.this, 0, 300, result.getXml());
						tSave.start();

					} else {
						// When the network call fails, the last cached XML is parsed instead.
						all_areas = getHistory(0, 300);
						appState.setAreas(all_areas);
					}

				} else {
					all_areas = appState.getAreas();
				}

				// Posted even when the fallback gives an empty list; BindArea then returns early
				// and the spinner stays empty.
				handler.sendEmptyMessage(MSG_BindArea);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	};

	private void BindArea() {
		if (all_areas == null || all_areas.size() < 1) {
			return;
		}

		// A saved area id is used first; only when none is stored (value below 1) is the id looked
		// up by IP.
		int areaID = sharePre.getInt("AREA_ID", 0);

		if (areaID < 1) {
			PublicSystem pub = new PublicSystem();
			areaID = pub.getAreaIDByIP();
		}
		mCityID = areaID;
		/**
		 * 获取所有地区的省份
		 */
		int provinceID = 0;
		provinces = new ArrayList<AreaData>();
		// Keeps only the areas whose parent id is 6 and uses them as the province list.
		provinces = toolSystem.getAreaByPID(6, all_areas);

		if (areaID == 0) {
			provinceID = 0;
		} else if (isProvince(areaID, provinces)) {
			provinceID = areaID;
		} else {
			AreaData cityItem = getAreaData(areaID, all_areas);
			if (cityItem != null) {
				provinceID = cityItem.getPid();
			}
		}

		provices_str = new ArrayList<String>();
		for (int i = 0; i < provinces.size(); i++) {
			provices_str.add(provinces.get(i).getTitle());
		}

		getPosition(provinceID, provinces);

		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_layout, provices_str);
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

		province.setAdapter(provinceAdapter);

	}

	/**
	 * Linear search; true at the first province whose id equals areaID.
	 */
	private boolean isProvince(int areaID, List<AreaData> provinceList) {
		boolean bool = false;
		for (int i = 0; i < provinceList.size(); i++) {
			if (provinceList.get(i).getId() == areaID) {
				bool = true;
				break;
			}
		}
		return bool;
	}

	/**
	 * Returns the index of the first item with the given id, or -1 when there is none.
	 */
	private int getPosition(int id, List<AreaData> areaData) {
		int result = -1;
		for (int i = 0; i < areaData.size(); i++) {
			if (areaData.get(i).getId() == id) {
				result = i;

				break;
			}
		}

		return result;
	}

	/**
	 * Returns the first area with the given id, or null if none matches.
	 */
	private AreaData getAreaData(int areaID, List<AreaData> areaList) {

		AreaData item = null;
		for (int i = 0; i < areaList.size(); i++) {
			item = areaList.get(i);
			if (item.getId() == areaID) {

				return item;
			}
		}
		return null;
	}

	// 键盘事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 按下返回键时关闭页面
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// The event is still passed to super after finish(), so the default back handling runs
			// too.
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 获取缓存地区数据
	 */
	private List<AreaData> getHistory(int dataID, int dataType) {

		// Reads the XML stored under the given id and type, then parses it with the same reader as
		// the network data.
		DatabaseManager db = new DatabaseManager(this);
		String xml = db.getHistoryDataXml(dataID, dataType);

		return toolSystem.readAreaXML(xml);
	}

	// 统计分析
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);

	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Forwards typeID and typeName from the returned extras to AskLawyerMain; nothing happens
		// without RESULT_OK or extras.
		if (requestCode == RC_Ask && resultCode == Activity.RESULT_OK) {

			bundle = data.getExtras();

			// 跳转到发起提问页面
			if (bundle != null) {
				String typeName = bundle.getString("typeName");
				int typeID = bundle.getInt("typeID");

				Intent iAsk = new Intent(ZDGZCX.this,
						AskLawyerMain.class);
				Bundle b = new Bundle();
				b.putInt("typeID", typeID);
				b.putString("typeName", typeName);

				iAsk.putExtras(b);
				startActivity(iAsk);

			}
		}

	}
}
