/*
 * Computes personal income tax on an Android screen from a salary, a deduction and a tax
 * threshold, and shows the threshold together with an HTML remark. Three Runnables do the remote
 * work off the main thread, and each one reports by posting a message code to the handler. The
 * handler updates the views on the main thread and dismisses the shared progress dialog. The
 * threshold and remark are kept in the MyApp object, and init writes whichever values are current
 * into the views and wires the compute button.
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
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

public class IncomeTax extends Activity {
	/**
	 * Content number used both to request the remark from ToolSystem and as the key for its saved
	 * history copy.
	 */
	private static final int IncomeTax_Remark_PNo = 111111;
	
	private TextView tv_result, result_title;
	private Button compute, back;
	private EditText et_TaxStart, et_payrolls, et_tax;
	private MyApp appState;
	private int taxStart;
	private String incomeTaxRemark = "";
	private LinearLayout llAsk,llResult,llTitle;
	private TextView tvRemark, main_title;
	private Intent intent;
	private final int RC_Ask = 2;
	private String result;
	private Double dStart, dSalary, dSubFee;
	private Bundle bundle;
	private ToolSystem toolSystem;
	private ProgressDialog d;

	private static final int MSG_DSTART = 0;
	private static final int MSG_RESULT = 1;
	private static final int MSG_Error = 2;
	/**
	 * Every message, including MSG_DSTART, ends by dismissing d, so d must exist before any thread
	 * is started.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DSTART:
				init();
				break;
			case MSG_RESULT:
				// A null or empty result string is treated as a failed computation, not shown as a
				// zero amount.
				if (result != null && result.length() >= 1) {
					result_title.setVisibility(View.VISIBLE);
					tv_result.setText(result + "元");
				} else {
					Toast.makeText(IncomeTax.this, "计算返回空结果，请重试", Toast.LENGTH_SHORT)
							.show();
					tv_result.setText("");
				}
				break;
			case MSG_Error:
				tv_result.setText("");
				Toast.makeText(IncomeTax.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			}
			 d.dismiss();
		}
	};

	/**
	 * If the fetch throws, no message is posted, so init is not called from this path.
	 */
	Runnable run_dStart = new Runnable() {

		@Override
		public void run() {
			try {
				taxStart = toolSystem.getIncomeTaxStart();
				appState.settaxStart(taxStart);
				handler.sendEmptyMessage(MSG_DSTART);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Tries the server first and saves a fresh copy to history; otherwise it reads the saved copy.
	 * MSG_DSTART is posted even after an exception so that init still runs and the dialog closes.
	 */
	Runnable run_Remark = new Runnable() {
		@Override
		public void run() {
			try {
				ResultData data = toolSystem.GetConstContent(IncomeTax_Remark_PNo);
				if (data.isSucc()) {
					incomeTaxRemark = toolSystem.readContentXML(data.getData().toString());
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(IncomeTax_Remark_PNo, 5000, incomeTaxRemark, IncomeTax.this);
					saveHistory.start();
				} else {
					incomeTaxRemark = toolSystem.getHistory(IncomeTax_Remark_PNo, 5000, IncomeTax.this);
				}
				if (incomeTaxRemark == null) {
					incomeTaxRemark = "";
				}
				appState.setIncomeTaxRemark(incomeTaxRemark);
				handler.sendEmptyMessage(MSG_DSTART);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_DSTART);
			}
		}
	};

	/**
	 * Reads dSalary, dSubFee and dStart, which the compute click assigns before it starts this
	 * thread.
	 */
	Runnable run_result = new Runnable() {

		@Override
		public void run() {
			try {
				ResultData resultData = toolSystem.computeIncomeTax(
						dSalary, dSubFee, dStart);
				if (resultData.isSucc()) {
					result = resultData.getData().toString();
					handler.sendEmptyMessage(MSG_RESULT);
				} else {
					handler.sendEmptyMessage(MSG_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_Error);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.income_tax);
		TraceSystem.addTrace(this, "");
		// Created here, before any thread can post to the handler that dismisses it.
		d = new ProgressDialog(this);
		d.setMessage("数据获取中...");
		
		llResult=(LinearLayout)findViewById(R.id.llResult);
		llTitle=(LinearLayout)findViewById(R.id.llTitle);
		// llResult and llTitle must already be looked up, because setScreenView sets their
		// backgrounds.
		setScreenView();

		et_TaxStart = (EditText) findViewById(R.id.starttax_in);
		et_payrolls = (EditText) findViewById(R.id.payrolls_in);
		et_tax = (EditText) findViewById(R.id.tax_in);
		compute = (Button) findViewById(R.id.incometax_compute);
		tv_result = (TextView) findViewById(R.id.tax_compute_result);
		main_title = (TextView) findViewById(R.id.main_title);

		// Number-class input with no decimal flag, although the values are later parsed as
		// doubles.
		et_TaxStart.setInputType(InputType.TYPE_CLASS_NUMBER);
		et_payrolls.setInputType(InputType.TYPE_CLASS_NUMBER);
		et_tax.setInputType(InputType.TYPE_CLASS_NUMBER);

		tvRemark = (TextView) findViewById(R.id.tvRemark);
		result_title = (TextView) findViewById(R.id.result_title);
		toolSystem = new ToolSystem();
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				IncomeTax.this.overridePendingTransition(0, R.anim.left2right);
			}
		});

		llAsk = (LinearLayout) findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(IncomeTax.this, AskLawyerMain.class);
				startActivity(intent);
				IncomeTax.this.overridePendingTransition(R.anim.right2left,
						R.anim.hold);
			}
		});

		appState = ((MyApp) getApplicationContext());
		taxStart = appState.gettaxStart();
		incomeTaxRemark = appState.getIncomeTaxRemark();
		// A threshold that is zero or negative counts as not cached and triggers a background
		// fetch. A positive one fills the views at once.
		if (taxStart > 0) {
			init();
		} else {
			Thread thread = new Thread(run_dStart);
			thread.start();
		}

		// A matching entry in the preloaded list supplies the remark without a network call. When
		// the list is non-empty, both branches return before the dialog is shown and run_Remark is
		// started. If no entry matches, the remark cached in appState is kept.
		if (MainTab.constList != null && MainTab.constList.size() > 0) {
			for (ConstContentItem item : MainTab.constList) {
				if (item.getPNo() == IncomeTax_Remark_PNo) {
					incomeTaxRemark = item.getContent();
					if (incomeTaxRemark == null) {
						incomeTaxRemark = "";
					} 
					appState.setIncomeTaxRemark(incomeTaxRemark);
					handler.sendEmptyMessage(MSG_DSTART);
					return;
				}
			}
			return;
		}

		// The dialog is shown only on this path, where run_Remark will post the message that
		// dismisses it.
		d.show();
		Thread thread = new Thread(run_Remark);
		thread.start();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 屏幕旋转是强制重绘
		super.onConfigurationChanged(newConfig);
		// Reapplies only the orientation-specific backgrounds; the views and their contents stay
		// as they are.
		setScreenView();
	}
	
	
	private void setScreenView(){
		if(Util.ScreenOrient(this)== Configuration.ORIENTATION_PORTRAIT){
			llResult.setBackgroundResource(R.drawable.set_bg);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);
		}else{
			llResult.setBackgroundResource(R.drawable.set_bg_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
		}
	}

	/**
	 * Can run more than once, for example after both the threshold and the remark fetches. Each
	 * call rewrites the views from the current fields and replaces the click listener.
	 */
	private void init() {
		et_TaxStart.setText(taxStart + "");
		if (incomeTaxRemark == null) {
			incomeTaxRemark = "";
		}
		tvRemark.setText(Html.fromHtml(incomeTaxRemark));

		compute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String str_dSalary = et_payrolls.getText().toString();
				String str_dSubFee = et_tax.getText().toString();
				String str_dStart = et_TaxStart.getText().toString();

				// All three fields must be non-empty. For example, salary 8000, deduction 0 and
				// threshold 3500 pass, while a salary of 0 or an unparsable field shows the
				// correct-amount prompt instead.
				if (str_dSalary.length() > 0 && str_dSubFee.length() > 0
						&& str_dStart.length() > 0) {
					try {
						dSalary = Double.parseDouble(str_dSalary);
						dSubFee = Double.parseDouble(str_dSubFee);
						dStart = Double.parseDouble(str_dStart);
						// The deduction may be zero, but salary and threshold must be strictly
						// positive.
						if (dSalary > 0 && dSubFee >= 0 && dStart > 0) {
							d.show();
							Thread thread = new Thread(run_result);
							thread.start();
						} else {
							tv_result.setText("请输入正确金额");
						}

					} catch (Exception e) {
						tv_result.setText("请输入正确金额");
					}
				} else {
					tv_result.setText("请输入金额");
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Plays the exit animation on the first back press, then still passes the key to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			IncomeTax.this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with StatService.onPause so the statistics service can track when this screen is
		// visible.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For RC_Ask with RESULT_OK, passes the returned typeID and typeName on to a new
		// AskLawyerMain. Nothing happens when the extras are missing.
		if (requestCode == RC_Ask) {
			if (resultCode == RESULT_OK) {
				bundle = data.getExtras();
				if (bundle != null) {
					String typeName = bundle.getString("typeName");
					int typeID = bundle.getInt("typeID");
					Intent iAsk = new Intent(this, AskLawyerMain.class);
					Bundle b = new Bundle();
					b.putInt("typeID", typeID);
					b.putString("typeName", typeName);
					iAsk.putExtras(b);
					startActivity(iAsk);
				}
			}
		}
	}
}
