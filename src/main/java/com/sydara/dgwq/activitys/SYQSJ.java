/*
 * Loads a list of question-and-answer entries in the background, puts their titles in a spinner
 * and, on query, shows the answer of the selected entry. onCreate shows a progress dialog and
 * starts run_TryoutQuery, which fetches the list from ToolSystem and posts MSG_TryoutQuery. The
 * handler then binds the spinner through BindList and dismisses the dialog. The query button reads
 * the answer from qaData by spinner position, so the spinner titles must stay in list order.
 * Choosing another entry clears the shown answer.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.QAData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SYQSJ extends Activity {

	private Button back, query;
	private ProgressDialog progressDialog;

	private LinearLayout llResult, llTitle, llAsk;
	private TextView tv_result;
	private Spinner spQA;// 问答列表下拉框
	private Bundle bundle;
	private Intent intent;
	private ToolSystem toolSystem;

	// 问答数据列表
	private List<QAData> qaData;
	/**
	 * Titles in qaData order; this is the spinner's backing list.
	 */
	private List<String> qa_str;

	/**
	 * Request code onActivityResult checks; the llAsk tap opens its screen with plain
	 * startActivity.
	 */
	private final int RC_Ask = 2;
	
	/**
	 * Message codes for the handler; run_TryoutQuery sends only MSG_TryoutQuery.
	 */
	private static final int MSG_TryoutQuery = 2;
	private static final int MSG_Error = -1;

	/**
	 * Posts MSG_TryoutQuery even when the fetch gives null or an empty list; BindList then returns
	 * early and checkData refuses later queries.
	 */
	Runnable run_TryoutQuery = new Runnable() {
		@Override
		public void run() {
			qaData = toolSystem.getTryoutTimeList();
			handler.sendEmptyMessage(MSG_TryoutQuery);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去掉应用程序的标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.syqsj);
		TraceSystem.addTrace(this, "");

		llResult = (LinearLayout) findViewById(R.id.llResult);
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		// llResult and llTitle must be found before this call, which sets both backgrounds.
		setScreenView();
		spQA = (Spinner) findViewById(R.id.spQA);
		tv_result = (TextView) findViewById(R.id.tv_result);
		toolSystem = new ToolSystem();
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SYQSJ.this.finish();
				SYQSJ.this.overridePendingTransition(0, R.anim.left2right);
			}
		});
		llAsk = (LinearLayout) findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(SYQSJ.this, AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);	
			}
		});
		query = (Button) findViewById(R.id.query);
		query.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkData()) {
					// qa_str was built in qaData order, so spinner position 2 reads
					// qaData.get(2).getResult().
					int selectId = spQA.getSelectedItemPosition();
					tv_result.setText(qaData.get(selectId).getResult());
				}
			}
		});
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据获取中...");
		// The dialog is shown before the thread starts; the handler dismisses it when the result
		// arrives.
		progressDialog.show();
		Thread thread = new Thread(run_TryoutQuery);
		thread.start();

	}

	/**
	 * Returns true only when qaData holds at least one entry, and shows a toast otherwise.
	 */
	private boolean checkData() {
		boolean result = true;
		if (qaData == null || qaData.size() < 1) {
			Toast.makeText(this, "查询失败，请确定能上网后重试",Toast.LENGTH_SHORT).show();
			result = false;
		}
		return result;
	}

	/**
	 * Builds the title list and spinner adapter; it does nothing when no data was fetched, leaving
	 * the spinner empty.
	 */
	private void BindList() {
		if (qaData == null || qaData.size() < 1) {
			return;
		}
		qa_str = new ArrayList<String>();
		QAData qaD = null;
		for (int i = 0; i < qaData.size(); i++) {
			qaD = qaData.get(i);
			qa_str.add(qaD.getTitle());
		}
		// 加载适配器
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_layout, qa_str);
		// 设置下拉样式
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		spQA.setAdapter(provinceAdapter);

		spQA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Clears the old answer so it is never shown under a newly chosen title.
				tv_result.setText("");
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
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
			SYQSJ.this.overridePendingTransition(0,R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Picks portrait or landscape backgrounds for the result area and title bar.
	 */
	private void setScreenView() {
		if(Util.ScreenOrient(this)==Configuration.ORIENTATION_PORTRAIT){
			llResult.setBackgroundResource(R.drawable.set_bg);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);
		}else{
			llResult.setBackgroundResource(R.drawable.set_bg_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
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
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选择返回，按类型处理
		switch (requestCode) {
		// Forwards typeName and typeID to a new AskLawyerMain; a missing typeID reads as 0.
		case RC_Ask:// 新建咨询返回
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
			break;
		}
	}
	/**
	 * MSG_Error shows the network error toast; every message ends by dismissing the progress
	 * dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_Error:
					Toast.makeText(SYQSJ.this, getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
					break;
				case MSG_TryoutQuery:
					BindList();
					break;
	
				default:
					break;
				}
			progressDialog.dismiss();
		}
	};
}
