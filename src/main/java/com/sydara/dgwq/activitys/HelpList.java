/*
 * Shows help topics fetched from HelpSystem in a list. onCreate shows a progress dialog and starts
 * a thread that runs run(). run() loads the list off the UI thread, stores it in data_list and
 * posts GetData or Msg_Error. The handler then binds the adapter or hides the list, and it
 * dismisses the dialog. Backgrounds follow the screen orientation through setScreenView, which is
 * called at creation and on configuration changes.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.HelpItem;
import com.sydara.dgwq.util.HelpSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.HelpListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助列表
 *
 */
public class HelpList extends Activity implements Runnable{
	private ProgressDialog processDialog;
	private ListView lvList;
	private Button back;
	private Button search, set;
	private TextView main_title,path;
	private LinearLayout llTitle, llResult;

	private int pid;
	private String local;
	private HelpListAdapter dataAdapter;
	private List<HelpItem> data_list;
	private RelativeLayout layoutAd2;
	private AlertDialog.Builder builder;
	private SharedPreferences sharePre;
	
	private HelpSystem helpSystem;
	
	private Intent intent;
	private Bundle bundle;

	private final int GetData=0;
	private final int SetArea=1000;
	private final int Msg_LoadMore=2;
	private final int Msg_Error=10;
	private int pageIndex=1;
	private int pageSize=20;

	private MyApp appState;
	private boolean mShowTime=false;
	
	private static final int MSG_ViewAd=100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before super.onCreate and setContentView, because
		// Android needs features set before content is added.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_list);
		TraceSystem.addTrace(this,"");

		sharePre=this.getSharedPreferences("WorkerRight", MODE_PRIVATE);

		llResult = (LinearLayout)findViewById(R.id.llResult);
		llTitle = (LinearLayout)findViewById(R.id.llTitle);
		// Needs llResult and llTitle found first, since setScreenView sets their backgrounds.
		this.setScreenView();
		
		main_title = (TextView)findViewById(R.id.main_title);
		path = (TextView)findViewById(R.id.path);

		lvList=(ListView)findViewById(R.id.lvList);
		// Kept hidden until the handler knows whether any items came back.
		lvList.setVisibility(ListView.INVISIBLE);
		
		back=(Button)findViewById(R.id.back);
		set=(Button)findViewById(R.id.set);
		search=(Button)findViewById(R.id.search);

		helpSystem=new HelpSystem();
		data_list=new ArrayList<HelpItem>();
		
		processDialog=new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		processDialog.show();
		
		// The thread starts before the listeners are set, but its results arrive only through
		// handler on the main thread, so the rest of onCreate finishes before any message is
		// handled.
		Thread thread = new Thread(this);
		thread.start();

		path.setText("分类:"+local);
		
		set.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				intent=new Intent(HelpList.this,Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		
		search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				intent=new Intent(HelpList.this,Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});

		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				HelpList.this.finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		
	}
	
	
	/**
	 * Runs on the worker thread, and data_list is assigned before the message is sent so the
	 * handler reads the new list. On failure data_list is reset to empty, which makes the
	 * Msg_Error branch hide the list.
	 */
	public void run() {
		try{
			ResultData data=helpSystem.getHelpList();

			if(data.isSucc()){
				// The payload of a successful ResultData is cast unchecked to a list of HelpItem.
				data_list=(List<HelpItem>)data.getData();
				handler.sendEmptyMessage(GetData);
			} else {
				data_list = new ArrayList<HelpItem>();
				handler.sendEmptyMessage(Msg_Error);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the orientation-specific backgrounds after a rotation.
		this.setScreenView();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		// Only a non-repeated back press finishes with the slide-out animation before passing to
		// super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}
		
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case GetData: // 成功
				dataAdapter=new HelpListAdapter(HelpList.this, data_list);
				lvList.setAdapter(dataAdapter);
				
				// An empty result is hidden with GONE, so the list takes no space, rather than
				// staying INVISIBLE.
				if(data_list.size()>0) {
					lvList.setVisibility(ListView.VISIBLE);
				}else {
					lvList.setVisibility(ListView.GONE);
				}
			    
			    // set ItemClick Event
				lvList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
					}
				});
				break;
			case Msg_Error:
				// After a failed fetch, run() has already replaced data_list with an empty list,
				// so this check hides the list before the network error toast.
				if(data_list.size()<=0) {
					lvList.setVisibility(ListView.GONE);
				}
				Toast.makeText(HelpList.this,getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			}
			
			// Dismisses after either message, ending the dialog shown in onCreate.
			processDialog.dismiss(); 
		}
	};
	
	
	private void setScreenView(){
		// Any orientation other than portrait uses the _land drawables.
		if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT) {
			llResult.setBackgroundResource(R.drawable.set_bg);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);
		} else {
			llResult.setBackgroundResource(R.drawable.set_bg_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause so Baidu's statistics library can time this page.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
