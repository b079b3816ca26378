/*
 * Shows the app version and an "about" text. The text comes either from the cached
 * MainTab.constList entry whose PNo is 111700, or from ToolSystem.getAbout() run on a background
 * thread. Both paths store the text in content and post an empty message to handler. The handler
 * runs on the UI thread, fills in a default when the text is empty, shows it and dismisses the
 * loading dialog.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

/**
 * @describe :about activity
 */
public class About extends Activity implements Runnable{
	private Button back;
	private Button search;
	private Button set;
	private LinearLayout llResult;
	private TextView tv_ver;
	private TextView tv_content;
	private Intent intent;
	private int id;
	private ProgressDialog loadingDialog;
	private MyApp appState;
	private String content;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		TraceSystem.addTrace(this, "");
		llResult = (LinearLayout) findViewById(R.id.llResult);
		setScreenView();
		
		tv_ver=(TextView)findViewById(R.id.tv_ver);
		tv_content=(TextView)findViewById(R.id.tv_content);
		String ver = Util.getVersionName(this);
		tv_ver.setText("版本号："+ver);
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("数据获取中...");
		
		// When the cached list has entries, no network thread is started and no progress dialog is
		// shown.
		if(MainTab.constList!=null && MainTab.constList.size()>0){
			for(ConstContentItem cci: MainTab.constList){
				// If no entry has PNo 111700, no message is sent, so tv_content keeps whatever the
				// layout defines.
				if(cci.getPNo()==111700){
					content=cci.getContent();
					handler.sendEmptyMessage(0);
					break;
				}
			}
		}else{
			// With an empty or null cache, the dialog stays up until run() posts its message.
			loadingDialog.show();
			Thread thread = new Thread(this);
			thread.start();
		}
		
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(About.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(About.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
	}
	/**
	 * This Handler is created during construction of the activity, so it processes messages on the
	 * main thread. That is why it can touch tv_content, which background threads must not do.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Covers both a null result (for example after a failed fetch) and an empty string by
			// falling back to the msg_about_default resource.
			if (content==null || content.length()<1) {
				content=getText(R.string.msg_about_default).toString();
			}
			tv_content.setText(content);
			loadingDialog.dismiss();
		}
	};

	@Override
	public void run() {
		try{
			ToolSystem man = new ToolSystem();
			content=man.getAbout();
			
			handler.sendEmptyMessage(0);
		}catch(Exception e){
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Runs only when the activity handles configuration changes itself. It reapplies the
	 * background so it matches the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Portrait uses set_bg, and any other orientation reported by Util.ScreenOrient uses
	 * set_bg_land.
	 */
	private void setScreenView() {
		if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT){
			llResult.setBackgroundResource(R.drawable.set_bg);
		}
		else
			llResult.setBackgroundResource(R.drawable.set_bg_land);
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
