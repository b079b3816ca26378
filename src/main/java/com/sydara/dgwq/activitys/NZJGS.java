/*
 * Computes the tax on a year-end bonus from a monthly salary and a bonus total, and shows an
 * explanatory note loaded at startup. onCreate loads the note either from the shared
 * MainTab.constList or by starting run_dStart on a worker thread. It then calls init, whose
 * compute button checks the input, shows a progress dialog and starts run_result. Both runnables
 * write shared fields (mRemark, result) and then send a message code to handler, which updates the
 * views on the main thread and dismisses the progress dialog.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

/**
 * 年终奖个税
 */
public class NZJGS extends Activity {
	private Intent intent;
	/**
	 * Request code that onActivityResult accepts, and only together with RESULT_OK.
	 */
	private static final int RC_Ask = 2;
	private LinearLayout llAsk;

	private LinearLayout llResult;
	private LinearLayout llTitle;
	private TextView tv_result;
	private TextView result_title;
	private TextView tvRemark;
	private String mRemark = "";
	/**
	 * Key used three ways: to pick the note out of MainTab.constList, to fetch it with
	 * GetConstContent, and to save it to or read it from local history.
	 */
	private static final int Remark_PNo = 111112;
	private EditText etSalary;
	private EditText etTotal;
	private Button compute;
	/**
	 * Set on the main thread by the compute click handler before run_result starts; the worker
	 * thread only reads them.
	 */
	private Double dSalary;
	private Double dYearAward;
	private Button back;
	private ToolSystem toolSystem;
	private Bundle bundle;
	/**
	 * Written by run_result just before it sends MSG_RESULT, then read by handler.
	 */
	private String result;
	private ProgressDialog progressDialog;
	/**
	 * Message codes sent to handler: note ready, computed result, and failure.
	 */
	private static final int MSG_DSTART = 0;
	private static final int MSG_RESULT = 1;
	private static final int MSG_Error = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 布局文件
		setContentView(R.layout.nzjgs);

		// 记录访问日志
		TraceSystem.addTrace(this, "");

		llResult = (LinearLayout) findViewById(R.id.llResult);
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		// Needs llResult and llTitle already assigned, since it sets both backgrounds.
		setScreenView();

		etTotal = (EditText) findViewById(R.id.total);
		etSalary = (EditText) findViewById(R.id.salary);

		compute = (Button) findViewById(R.id.incometax_compute);
		tv_result = (TextView) findViewById(R.id.tax_compute_result);
		tvRemark = (TextView) findViewById(R.id.tvRemark);

		// Digit-only keyboards; the click handler still converts the text with Double.parseDouble.
		etTotal.setInputType(InputType.TYPE_CLASS_NUMBER);
		etSalary.setInputType(InputType.TYPE_CLASS_NUMBER);
		result_title = (TextView) findViewById(R.id.result_title);

		// 实例化 ToolSystem
		toolSystem = new ToolSystem();

		
		// 启动线程来获取 常量数据
		// 先从 List<ConstContentItem>
		// 中获取，若无则启动线程处理，通过handler处理消息传递
		if (MainTab.constList != null && MainTab.constList.size() > 0) {
			// 遍历返回某条数据
			for (ConstContentItem constContentItem : MainTab.constList) {
				// If no item matches, mRemark stays empty and no message is sent, so the note view
				// is left as the layout defines it.
				if (constContentItem.getPNo() == Remark_PNo) {
					mRemark = constContentItem.getContent();
					// The message is handled only after onCreate returns, by which time
					// progressDialog exists for handleMessage to dismiss.
					handler.sendEmptyMessage(MSG_DSTART);
					break;
				}
			}

		} else {
			// 启动线程获取常量数据
			Thread thread = new Thread(run_dStart);
			thread.start();
		}
		// 按钮初始化
		init();

		// Must be created in onCreate, because handleMessage dismisses it for every message code.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据获取中...");

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				NZJGS.this.finish();
				// 界面切换动画效果
				NZJGS.this.overridePendingTransition(0, R.anim.left2right);
			}
		});

		llAsk = (LinearLayout) findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(NZJGS.this, AskLawyerMain.class);
				startActivity(intent);
				// 界面切换动画效果
				NZJGS.this.overridePendingTransition(R.anim.right2left,
						R.anim.hold);
			}
		});
	}

	private void init() {

		compute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				String str_dSalary = etSalary.getText().toString();
				String str_YearAward = etTotal.getText().toString();

				// The bonus is checked before the salary, so when both fields are empty only the
				// bonus toast appears.
				if (str_YearAward.length() < 1) {
					Toast.makeText(NZJGS.this, "必须输入年终奖总额。", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (str_dSalary.length() < 1) {
					Toast.makeText(NZJGS.this, "必须输入月工资。", Toast.LENGTH_SHORT)
							.show();
					return;
				} else {
					// Both strings are non-empty at this point.
					dSalary = Double.parseDouble(str_dSalary);
					dYearAward = Double.parseDouble(str_YearAward);

					// A bonus of "0" parses to 0.0 and is rejected here, so no thread starts and
					// no dialog shows.
					if (dYearAward <= 0) {
						Toast.makeText(NZJGS.this, "年终奖总额必须大于0。",
								Toast.LENGTH_SHORT).show();
						return;
					}

					if (dSalary <= 0) {
						Toast.makeText(NZJGS.this, "月工资必须大于0。",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Shown before the worker starts; handler dismisses it once the worker sends
					// MSG_RESULT or MSG_Error.
					progressDialog.show();

					// 启动线程进行计算
					Thread thread = new Thread(run_result);
					thread.start();
				}
			}
		});
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}

	/**
	 * 根据屏幕方向设置背景
	 */
	private void setScreenView() {
		// Any orientation other than portrait gets the landscape backgrounds.
		if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT) {
			llResult.setBackgroundResource(R.drawable.set_bg);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);
		} else {
			llResult.setBackgroundResource(R.drawable.set_bg_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
		}
	}

	/**
	 * 返回键事件处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with the slide-out animation only on the first press, not on key repeats, and
		// still passes the event to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			this.finish();
			// 界面切换动画效果
			this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 统计启动
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 统计停止
		StatService.onPause(this);

	}

	/**
	 * 处理返回结果，带类型信息打开咨询界面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_Ask && resultCode == RESULT_OK) {
			// Reopens AskLawyerMain, passing on the returned typeID and typeName.
			bundle = data.getExtras();
			if (bundle != null) {
				String typeName = bundle.getString("typeName");
				int typeID = bundle.getInt("typeID");
				Intent iAsk = new Intent(NZJGS.this, AskLawyerMain.class);
				Bundle b = new Bundle();
				// 通过Bundle传递类型ID和名称
				b.putInt("typeID", typeID);
				b.putString("typeName", typeName);
				iAsk.putExtras(b);
				startActivity(iAsk);
			}
		}
	}

	/**
	 * 启动线程来进行计算 年终奖个税
	 */

	Runnable run_result = new Runnable() {

		@Override
		public void run() {
			try {
				// Argument order is bonus first, then monthly salary.
				ResultData resultData = toolSystem.computeYearAwardTax(
						dYearAward, dSalary);
				if (resultData.isSucc()) {
					// The shown text is getData().toString(); handler adds the "元" suffix.
					result = resultData.getData().toString();
					handler.sendEmptyMessage(MSG_RESULT);
				} else {
					handler.sendEmptyMessage(MSG_Error);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception still sends MSG_Error, so the progress dialog is dismissed and a
				// network error toast appears.
				handler.sendEmptyMessage(MSG_Error);
			}
		}
	};

	/**
	 * 启动线程来获取 年终奖个税知识
	 */

	Runnable run_dStart = new Runnable() {

		@Override
		public void run() {
			try {
				ResultData data = toolSystem.GetConstContent(Remark_PNo);
				if (data.isSucc()) {
					// On success the content is parsed as XML, and a background thread saves the
					// parsed text to history under the same key.
					mRemark = toolSystem.readContentXML(data.getData()
							.toString());

					SaveToHistoryThread saveThread = new SaveToHistoryThread(
							Remark_PNo, 5000, mRemark, NZJGS.this);
					saveThread.start();

				} else {
					// 尝试从 历史记录表中取本地数据
					mRemark = toolSystem.getHistory(Remark_PNo,
							5000, NZJGS.this);
				}
				// 发送消息来显示 年终奖个税知识说明
				handler.sendEmptyMessage(MSG_DSTART);

			} catch (Exception e) {
				// When an exception occurs, no message is sent, so the note is never shown.
				e.printStackTrace();
			}
		}
	};

	/**
	 * 采用handler机制来异步处理线程结束后的消息
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DSTART:
				// mRemark is rendered as HTML markup.
				tvRemark.setText(Html.fromHtml(mRemark));
				break;
			case MSG_RESULT:

				// Both a null result and an empty result count as an empty answer.
				if (result == null || result.length() < 1) {
					Toast.makeText(NZJGS.this, "计算返回空结果，请重试",
							Toast.LENGTH_SHORT).show();
					tv_result.setText("");
				} else {
					tv_result.setText(result + "元");
					// 0 is View.VISIBLE, so the result title appears only after a non-empty
					// result.
					result_title.setVisibility(0);
				}

				break;

			case MSG_Error:
				tv_result.setText("");
				Toast.makeText(NZJGS.this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			// Runs for every message code, including MSG_DSTART.
			progressDialog.dismiss();
		}

	};
}
