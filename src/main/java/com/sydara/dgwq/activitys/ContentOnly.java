/*
 * Loads one data record on a worker thread and passes it to the main-thread handler, which fills
 * in the title and body and closes the progress dialog. A successful fetch also saves the raw XML
 * to history on its own thread. A failed fetch falls back to the saved copy, and a toast says that
 * an older copy is shown. When there is no saved copy either, a network-error toast appears. The
 * body's font size comes from the stored preference, applied through ContentBase.
 */
package com.sydara.dgwq.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.DataItemData;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;

/**
 * 只显示一篇资料正文的页面（如“项目介绍”）：按 extras 中的 pno 取资料，显示标题和正文，没有评论和底栏。
 * extras：pno（资料编号）、showback（是否显示返回按钮）、mainTitle（标题栏文字）。
 */
public class ContentOnly extends ContentBase {
	private ProgressDialog processDialog;
	private Button back;
	private TextView main_title;
	private TextView tv_title;
	private Intent intent;
	private Bundle bundle;
	private DataItemSystem dataItemSystem;
	private ToolSystem manTool;
	private DataItemData dataItemData;
	/**
	 * A Msg_BindData message whose obj is true marks data read from history rather than from the
	 * network.
	 */
	private final int Msg_BindData = 10;
	private final int Msg_Error = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_only);
		dataItemSystem = new DataItemSystem();
		manTool = new ToolSystem();
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");

		main_title = (TextView) findViewById(R.id.main_title);
		tv_title = (TextView) findViewById(R.id.path);
		// Must be assigned before setFontSize, which sets the size on this view.
		tv_content = (TextView) findViewById(R.id.tv_data_content);
		setFontSize();

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		intent = getIntent();
		bundle = intent.getExtras();
		boolean showBack = true;
		if (bundle != null) {
			// A missing pno gives 0 from getInt.
			dataID = bundle.getInt("pno");
			// Defaults to true, so callers that don't pass showback still get a back button.
			showBack = bundle.getBoolean("showback", true);
			String strMainTitle = bundle.getString("mainTitle");
			if (strMainTitle != null && strMainTitle.length() > 0) {
				main_title.setText(strMainTitle);
			}
		}
		// The record is a data item, kept in history under the same type as DataContent uses.
		dataType = 2001;
		back.setVisibility(showBack ? View.VISIBLE : View.GONE);
		TraceSystem.addTrace(this, dataType + "_" + dataID);

		// The handler dismisses the dialog on every outcome, so each path of run_GetData must send
		// exactly one message.
		Thread thread = new Thread(run_GetData);
		thread.start();
		processDialog.show();
	}

	/**
	 * Fetches the record; on success it is saved to history, on failure the saved copy is shown
	 * (obj = true) if there is one.
	 */
	Runnable run_GetData = new Runnable() {
		@Override
		public void run() {
			// Runs off the main thread; all view updates go through handler.
			ResultData result = dataItemSystem.getDataItem(dataID, "");
			if (result.isSucc()) {
				dataItemData = (DataItemData) result.getData();
				SaveToHistoryThread t = new SaveToHistoryThread(dataID,
						dataType, result.getXml(), ContentOnly.this);
				t.start();
				handler.sendEmptyMessage(Msg_BindData);
			} else {
				String xml = manTool.getHistory(dataID, dataType, ContentOnly.this);
				// With no saved copy the parse gives null, which leads to the Msg_Error branch
				// below.
				dataItemData = dataItemSystem.readItemDataXML(xml);
				if (dataItemData != null) {
					Message msg = new Message();
					// obj = true makes the handler show the history toast.
					msg.obj = true;
					msg.what = Msg_BindData;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.obj = result.getExceptionMessage();
					msg.what = Msg_Error;
					handler.sendMessage(msg);
				}
			}
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_BindData:
				if (dataItemData != null) {
					tv_title.setText(dataItemData.getTitle());
					tv_content.setText(dataItemData.getContent());
				}
				// sendEmptyMessage leaves obj null, so fresh data shows no toast; the null check
				// also avoids unboxing null.
				if (msg.obj != null && (Boolean) msg.obj) {
					Toast.makeText(ContentOnly.this, getString(R.string.history_msg),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case Msg_Error:
				Toast.makeText(ContentOnly.this, getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
				break;
			}
			// Runs after every case, so the dialog closes on success and on error alike.
			processDialog.dismiss();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
}
