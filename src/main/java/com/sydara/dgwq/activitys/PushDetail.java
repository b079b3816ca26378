/*
 * Shows one pushed message in detail, looked up by the "pno" number from the launching intent's
 * extras. onCreate hides the content layout, shows a progress dialog and fetches the message on a
 * worker thread. The worker reports back through the main-thread handler, which fills title,
 * content and date and reveals the layout. After that bind succeeds, a second worker logs the read
 * against the number from MyApp. When that log succeeds, the activity sets RESULT_OK so a caller
 * started with startActivityForResult, such as PushList, can mark the row read.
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
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.PushData;
import com.sydara.dgwq.util.PushSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;

public class PushDetail extends Activity {
		
	private MyApp appState;
	private Button back,set,search;
	private ProgressDialog dialog;
	private ProgressDialog processDialog;
	private Intent intent;
	private Bundle bundle;
		
	private PushSystem manPush;
	/**
	 * Message number taken from the "pno" extra; both worker runnables read it, so it must be set
	 * before either thread starts.
	 */
	private int mPNo=0;
	
	private TextView tvTitle,tvContent,tvCreateDate;
	private LinearLayout llAll;
	/**
	 * Written on the worker thread before Msg_BindData is sent, then read only inside the handler
	 * on the main thread.
	 */
	private PushData dataPush;
	
	private String mKeyPattern = ""; 
	private final int Msg_GetQuestionSucc=3;
	/**
	 * Message codes for the handler below; Msg_Error also carries the exception text in obj,
	 * though only a generic toast is shown.
	 */
	private final int Msg_BindData=10;
	private final int Msg_Error=-1;
	private final int Msg_InsertReadLogSucc=11;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.push_detail);
		
		processDialog=new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");		
		
		llAll=(LinearLayout)findViewById(R.id.llAll);
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvContent=(TextView)findViewById(R.id.tvContent);
		tvCreateDate=(TextView)findViewById(R.id.tvCreateDate);
		
		appState = ((MyApp)getApplicationContext());
		back = (Button)findViewById(R.id.back);
		set = (Button)findViewById(R.id.set);
		search = (Button)findViewById(R.id.search);
		set.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				intent = new Intent(PushDetail.this,Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}});
		search.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				intent = new Intent(PushDetail.this,Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}});
		
		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,R.anim.left2right);
			}});
				
		manPush=new PushSystem(); 
		// Kept hidden until the handler binds data, so empty fields never show while loading and
		// stay hidden after an error.
		llAll.setVisibility(View.GONE);
		
        intent = this.getIntent();
		bundle = intent.getExtras();
		// The activity must be started with extras, because bundle is dereferenced directly;
		// getInt yields 0 when "pno" is absent.
		mPNo = bundle.getInt("pno");	
		
		TraceSystem.addTrace(this, "" + mPNo);
		
		// The network fetch runs off the UI thread, and its result comes back only through handler
		// messages.
		Thread thread=new Thread(run_GetData); 
        thread.start();        
        processDialog.show();        
	}
	
	Runnable run_GetData=new Runnable(){

		@Override
		public void run() {
			// Runs on the worker thread, so it must not touch views; success and failure are both
			// routed to the handler.
			ResultData data =manPush.getPushData(mPNo);
	    	if(data.isSucc()){	    		    		
	    		dataPush=(PushData) data.getData();	    		  
				handler.sendEmptyMessage(Msg_BindData);
	    	}
	    	else{	    		
	    		Message msg=new Message();
	    		msg.obj=data.getExceptionMessage();
	    		msg.what=Msg_Error;
	    		handler.sendMessage(msg);
	    	}		
		}};
		
	Runnable run_InsertReadLog = new Runnable(){

		@Override
		public void run() {
			// Runs only after a successful bind; on failure, or when the returned Boolean is
			// false, nothing is sent and no result is set.
			ResultData data = manPush.insertReadLog(mPNo, appState.getPNo());
	    	if(data.isSucc())
	    	{
	    		// Unboxing assumes getData returns a Boolean for this call; a null would throw
	    		// here on the worker thread.
	    		boolean succ = (Boolean)(data.getData());
	    		if (succ)
	    			handler.sendEmptyMessage(Msg_InsertReadLogSucc);   	
	    	}			
		}};
		
    /**
     * Created in a field initializer on the main thread, so handleMessage runs on the UI thread
     * and may update views.
     */
    private Handler handler=new Handler(){
	    public void handleMessage(Message msg){
	    	switch(msg.what){
	    	case Msg_BindData:
	    		// If the fetch succeeded with no data, the dialog is still dismissed but the
	    		// layout stays hidden.
	    		if(dataPush!=null)
		    	 {		    		
    		    	Thread thread= new Thread(run_InsertReadLog);
    		    	thread.start();
    		    	
		    		tvTitle.setText(dataPush.getTitle());
		    		tvContent.setText(dataPush.getContent());
		    		tvCreateDate.setText("发布时间:" + dataPush.getCustomCreateDate());
		    		
		    		llAll.setVisibility(View.VISIBLE);		 	    		
		    	 }		    	
	    		processDialog.dismiss();	    		 	    		
	    		break;
	    	case Msg_Error:	    		
	    		Toast.makeText(PushDetail.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
	    		processDialog.dismiss();
	    		break;	    		
	    	case Msg_InsertReadLogSucc:
	    		// RESULT_OK is what PushList.onActivityResult checks before marking its current
	    		// item as read.
	    		setResult(RESULT_OK,intent);	    		
	    		break;
	    	}
	    }
    };	
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {    	
		   // Only the first press of a held key closes with the slide-out animation; super is
		   // still called afterwards.
		   if(keyCode == KeyEvent.KEYCODE_BACK&& msg.getRepeatCount() == 0){
			   finish();
			   overridePendingTransition(0,R.anim.left2right);
		   }
    	return super.onKeyDown(keyCode, msg);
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
