/*
 * Shows a phone-consultation screen that loads two remark texts, score settings, a dial number and
 * the user's current consultation password on background threads. Each thread posts its result to
 * a main-thread Handler, which updates the views and dismisses the progress dialog. The call
 * button first checks for a positive user id in the application state. Without one it opens login;
 * without a password it asks for confirmation and then requests a new password; with one it dials
 * the stored number. Worker threads and the handler share mLicense, mCallNumber and the two remark
 * strings.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.util.CallLicenseItem;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;

import java.util.ArrayList;
import java.util.List;

public class PhoneAskFast extends Activity{
	private Intent intent;
	private Button btnCall;
	private Button back;
	private Button search;
	private Button btn_add_point;
	private Button btnLawyer;
	private TextView tvCheckCode;
	private TextView title;
	private TextView content;
	private TextView tvPoint;
	private TextView tvMoney;
	private TextView tvRemark;
	private TextView tvLawyer;
	private UserSystem manUser;
	private ToolSystem manTool;
	/**
	 * Filled by saveRemark; the short remark goes into content and into the confirmation prompt,
	 * and the long one is rendered as HTML in tvRemark.
	 */
	private String mShortRemark="";
	private String mLongRemark="";
	private ProgressDialog processDialog; 
	/**
	 * Written by run_GetTalkNum on a worker thread, and re-read from appState in onCreate and
	 * callLawyer, so appState is the copy that counts.
	 */
	private String mCallNumber="";
	/**
	 * An empty password means none is held, which makes the call button offer to apply for one
	 * instead of dialling.
	 */
	private String mLicense="";
	private static final int RC_Login=1;
	/**
	 * Each code matches one case in handleMessage, so the values must stay distinct; RC_Login is a
	 * request code and is not a message.
	 */
	private static final int MSG_LoadUserInfoSucc=3;
	private static final int MSG_LoadRemarkInfoSucc=4;
	private static final int MSG_LoadLicenseSucc=5;
	private static final int MSG_LoadLicenseFail=6;
	private static final int MSG_InsertLicenseSucc=7;
	private static final int MSG_InsertLicenseFail=8;
	private static final int MSG_CloseWait=9;
	private static final int MSG_LoadUserInfoFail=10;
	/**
	 * Cleared before each license load and given at most one item per load.
	 */
	private List<CallLicenseItem> listLicense=new ArrayList<CallLicenseItem>();
	private MyApp appState;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.phone_ask_fast);
		TraceSystem.addTrace(this, "");
		manUser=new UserSystem();
		manTool=new ToolSystem();
		appState = (MyApp)getApplicationContext();
		
		// Shown before any loader starts; the remark, user-info, insert-failure and close-wait
		// cases dismiss it, but neither license-load case does.
		processDialog = new ProgressDialog(this);
        processDialog.setMessage("数据获取中...");
        processDialog.show();
        
		tvPoint=(TextView)findViewById(R.id.tvPoint);
		tvMoney=(TextView)findViewById(R.id.tvMoney);
		title=(TextView)findViewById(R.id.title);
		content=(TextView)findViewById(R.id.content);
		tvRemark=(TextView)findViewById(R.id.tvRemark);
		tvCheckCode=(TextView)findViewById(R.id.tvCheckCode);
		btnCall=(Button) findViewById(R.id.btnCall);
		
		title.setText("电话咨询");
		
		tvLawyer=(TextView)findViewById(R.id.tvLawyer);
		tvLawyer.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent(PhoneAskFast.this,LawyerList.class);
				  startActivity(intent);
				  overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
        });
		
		// 111801: 简短说明, 111805: 详细说明
		String strAllPNo=String.format("%s,%s",111801,111805); 
		// With an empty cached list, both remarks come from one request; otherwise they are read
		// from the cache, and the handler is notified once per matching item, so the views may
		// refresh twice.
		if (MainTab.constList.size()<1)
		{
		  LoadMoreRemarkThread tAllRemark=new LoadMoreRemarkThread(strAllPNo);
		  tAllRemark.start();		  
		}
		else
		{
			for(ConstContentItem item:MainTab.constList)
			{
				if (item.getPNo()==111801 || item.getPNo()==111805)
				{
					saveRemark(item.getPNo(),item.getContent());
					handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
				}
			}			
		}
		
		// Stores score settings in appState, where showCallConfirm later reads the call-lawyer
		// score.
		GetScore tScore=new GetScore();
		tScore.start();	
		
		// The number is fetched only when appState has none yet; callLawyer checks again before
		// dialling.
		mCallNumber=appState.getAskTelNum();
		if (mCallNumber==null || mCallNumber.length()<1)
		{
		  Thread tGetCallNum=new Thread(run_GetTalkNum);
		  tGetCallNum.start();	
		}
	  
		back=(Button) findViewById(R.id.back); 
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();	
				overridePendingTransition(0, R.anim.left2right); 
			}
        });		
		
		search=(Button) findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				intent = new Intent(PhoneAskFast.this,Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
        });	
		
		btn_add_point=(Button) findViewById(R.id.btn_add_point);
		btn_add_point.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				intent = new Intent(PhoneAskFast.this,Point.class);
				Bundle buddle=new Bundle();
				buddle.putBoolean("showBack", true);
				intent.putExtras(buddle);
				
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
        });		
		
		btnLawyer=(Button) findViewById(R.id.btnLawyer);
		btnLawyer.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				intent = new Intent(PhoneAskFast.this,MyCallLicenseList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
        });		
		
		btnCall=(Button) findViewById(R.id.btnCall);
		btnCall.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// A user id below 1 counts as logged out: login opens and a toast shows. A
				// logged-in user without a password gets a confirmation prompt, and otherwise the
				// number is dialled.
				int userPNo=appState.getPNo();
				if (userPNo<1) { openLogin(); showNoLoginMessage(); }
				else if (mLicense.length()<1) // 还没有咨询密码，先申请
				{
					// The short remark is embedded here, so before it loads the prompt names no
					// charge.
					showMessageBox("提示","确认咨询？\r\n将获得咨询密码，\r\n并扣除"+mShortRemark+"！");					
				}
				else
				{
					callLawyer();
				}						
			}
        });	
		
		// Only a toast here; login is opened only from the call button.
		int userPNo=appState.getPNo();
		if (userPNo<1) 
		{
			 showNoLoginMessage();
		}
		
	}	
	
	/**
	 * With no number yet it starts a fetch and asks the user to retry instead of waiting; a later
	 * press dials once appState holds the number. ACTION_CALL dials directly and needs the
	 * call-phone permission.
	 */
	private void callLawyer()
	{
		mCallNumber=appState.getAskTelNum();
		if (mCallNumber==null || mCallNumber.length()<1)
		{
			Toast.makeText(this,"没有取得呼叫号码，请重试",Toast.LENGTH_SHORT).show();
			Thread tGetCallNum=new Thread(run_GetTalkNum);
			tGetCallNum.start();	
		}
		else
		{
			Uri uri = Uri.parse("tel:"+mCallNumber);
            intent = new Intent(Intent.ACTION_CALL, uri);
            this.startActivity(intent);			
		}
		
	}
	
	private void showNoLoginMessage()
	{
		Toast.makeText(this,"必须登录才能电话咨询律师",Toast.LENGTH_SHORT).show();
	}
	
	private void showMessageBox(String title, String msg)
	{
		// Any exception while building or showing the dialog is swallowed, so nothing appears.
		AlertDialog.Builder btnLoadder=null;
		try
		{
		btnLoadder=new AlertDialog.Builder(this); 		
		btnLoadder.setTitle(title).setMessage(msg).
		           setPositiveButton("确定",new DialogInterface.OnClickListener()
		           {
		           public void onClick(DialogInterface dialog, int whichButton)
		           {
		        	    // The progress dialog is reshown here; on failure the insert-failure case
		        	    // dismisses it, and on success the user-info reload started by the handler
		        	    // does. Cancel does nothing.
		        	    processDialog.show();
		        	   InsertLicenseThread tInsert=new InsertLicenseThread();
		        	   tInsert.start();
		           }
		         }
		         ).setNegativeButton("取消",new DialogInterface.OnClickListener()
		         {
		           public void onClick(DialogInterface dialog, int whichButton)
		           {
		           }
		          }
		         ).create().show();				
		}catch(Exception ex)
		{
		}		
	}	
	
	/**
	 * Sends exactly one message: close-wait when logged out, success carrying the UserInfo, or
	 * failure. An exception from getUserInfo sends none, so the progress dialog stays up.
	 */
	Runnable run_LoadUserInfo = new Runnable()  
    { 						    	
		 @Override 
	     public void run()
	     {				
		try
		{
		int userPNo=appState.getPNo();
		if (userPNo<1)
		{
			handler.sendEmptyMessage(MSG_CloseWait); 
		}
		else
		{
			ResultData result=manUser.getUserInfo(userPNo);
			if (result.isSucc())
			{				
				UserInfo info=(UserInfo) result.getData();
				Message msg=new Message();
				msg.obj=info;
				msg.what=MSG_LoadUserInfoSucc;
				handler.sendMessage(msg);
			}
			else
			{
				handler.sendEmptyMessage(MSG_LoadUserInfoFail); 
			}				
		}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		}
		 
	};	
	
    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * touch views.
     */
    private  Handler handler = new Handler(){
  	  @Override
  	  public void handleMessage(Message msg){
  	      switch (msg.what)
  	      {
  	          case MSG_LoadUserInfoSucc:   
  	        	  UserInfo info=(UserInfo)msg.obj;
  	        	int nPoint=info.getScore();  
  	        	// The balance is shown as 0; only the score comes from UserInfo.
  	        	int nMoney=0;
  	        	tvPoint.setText("目前积分:"+nPoint);
  	        	tvMoney.setText("账户余额:"+nMoney+"元");
  	        	processDialog.dismiss();
  	            break;
  	          case MSG_LoadUserInfoFail:  
  	        	processDialog.dismiss();   
  	        	Toast.makeText(PhoneAskFast.this,"获取积分失败，请重试",Toast.LENGTH_LONG).show();
  	        	break;
  	          case MSG_LoadRemarkInfoSucc:
  	        	content.setText(mShortRemark);
  	        	tvRemark.setText(Html.fromHtml(mLongRemark));
  	        	processDialog.dismiss();
  	        	break;    	        	
  	          case MSG_LoadLicenseSucc: 
  	        	refreshCheckCode();
  	            break;
  	          case MSG_LoadLicenseFail:  
  	        	Toast.makeText(PhoneAskFast.this,"获取密码信息失败，请重试",Toast.LENGTH_SHORT).show();
  	        	break;  	          
  	          case MSG_InsertLicenseFail:  
  	        	ResultData data=(ResultData)msg.obj;
  	        	String strErr="申请密码失败，请重试";
  	        	// Error code -1 gives the insufficient-score text and 1 gives the network text;
  	        	// any other code keeps the generic retry text.
  	        	if (data.getErrorCode()==-1)
  	        	{
  	        		strErr="申请密码失败，积分不够";
  	        	}
  	        	else if (data.getErrorCode()==1)
  	        	{
  	        		strErr="申请密码失败，网络问题，请确认网络连通后重试";
  	        	}
  	        	Toast.makeText(PhoneAskFast.this,strErr,Toast.LENGTH_SHORT).show();
  	        	processDialog.dismiss();
  	        	break;  	          
  	         // Order matters: the dialog and refreshCheckCode both read mLicense, which
  	         // InsertLicenseThread set before posting. The user-info reload then updates the score
  	         // and dismisses the progress dialog.
  	         case MSG_InsertLicenseSucc: 
  	        	showCallConfirm();
  	        	refreshCheckCode();
  	        	Thread tLoadUser=new Thread(run_LoadUserInfo); 
  	        	tLoadUser.start();	  	        	
  	        	break;  	          
  	          case MSG_CloseWait:
  	        	processDialog.dismiss();
  	        	break;  	          
  	      }
  	  }
    };	
	
    /**
     * Prefers the server's number. When that is null or empty it falls back to the cached
     * "Ask_TelNum" value, defaulting to empty. A non-empty server number is also cached for later
     * fallbacks. Either way appState is updated for callLawyer.
     */
    Runnable run_GetTalkNum = new Runnable()  
    { 					    	
    	
		 @Override 
	     public void run()
	     {    					
	     try
	     {	    	 
		    mCallNumber=manTool.getMobileQuestionTelNum();
		    if (mCallNumber==null || mCallNumber.length()<=0)
		    {
		       // 取不到时使用缓存的号码
		       mCallNumber=manTool.GetStringFromCache(PhoneAskFast.this,"Ask_TelNum","");
		       appState.setAskTelNum(mCallNumber);
		    }
		    else
		    {
		       appState.setAskTelNum(mCallNumber);
		       if (mCallNumber!=null && mCallNumber.length()>0)
			   {
			      manTool.SaveStringToCache(PhoneAskFast.this,"Ask_TelNum",mCallNumber);
			   }			    	
		    }
	      } catch(Exception ex) 
	      { ex.printStackTrace(); }
	     }
	};	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from Login, so signing in through openLogin
		// loads the password and score without any result handling.
		int userPNo=appState.getPNo();
		if (userPNo>=1)
		{
			// Type 1 is passed unchanged to getCallLicense.
			LoadLicenseThread tLicense=new LoadLicenseThread(1); 
			tLicense.start();
			Thread t=new Thread(run_LoadUserInfo);  
			t.start();
		}
		StatService.onResume(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	// 按返回键时关闭页面并播放退出动画
			if ((keyCode==KeyEvent.KEYCODE_BACK)&& event.getRepeatCount()==0)
			{
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
	return super .onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}		
	
	/**
	 * Any other key is ignored, so the remark strings keep their earlier values.
	 */
	private  void saveRemark(int constPNo,String remark){
		if (constPNo==111801)
		{mShortRemark=remark;}
		else if (constPNo==111805)
		{
		mLongRemark=remark;
		}
	}
	
	private class LoadMoreRemarkThread extends Thread {
		private String constPNos;
		public LoadMoreRemarkThread(String constPNos) {  this.constPNos=constPNos; } 
		
		public void run()
		{
			// When the request fails nothing is posted, so the progress dialog stays until another
			// message dismisses it.
			ResultData result=manTool.GetConstContentMore(constPNos);
			if (result.isSucc())
			{   
				String strXml=result.getData().toString();				 
				List<ConstContentItem> listItem=manTool.readMoreContentXML(strXml);
				for(ConstContentItem item:listItem)
				{
					saveRemark(item.getPNo(),item.getContent());
				}
				handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc); 
			}
		}
	}	
	
	private void refreshCheckCode()
	{
		String strCode="";
		// Hidden first and shown only for a non-empty password; the password is wrapped in a red
		// font tag for Html.fromHtml.
		tvCheckCode.setVisibility(View.GONE);
		if (mLicense.length()>0)
		{
		  strCode="按[呼叫律师],并将密码<font color='red'>"+mLicense+"</font>告诉律师";
		  tvCheckCode.setVisibility(View.VISIBLE);
		}
		tvCheckCode.setText(Html.fromHtml(strCode));

	}	
	
	private void openLogin()
	{
		Intent intent = new Intent(this,Login.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		
        startActivityForResult(intent, RC_Login);
        overridePendingTransition(R.anim.right2left, R.anim.hold);	
	}	
	
	private void showCallConfirm()
	{
		AlertDialog.Builder btnLoadder=null;
		try
		{
			
		// A score of 0 or less is left out of the text rather than shown as a number.
		int nScore=appState.getCallLawyerScore();
			
		String title="呼叫确认";
		String msg="扣除"+(nScore>0?String.valueOf(nScore):"")+"积分成功。\r\n咨询密码: "+mLicense+",咨询时报给律师。\r\n(密码2天内有效，咨询完后失效)";		
		
		btnLoadder=new AlertDialog.Builder(this); 		
		btnLoadder.setTitle(title).setMessage(msg).
		           setPositiveButton("马上呼叫律师",new DialogInterface.OnClickListener()
		           {
		           public void onClick(DialogInterface dialog, int whichButton)
		           {
		        	   callLawyer();
		           }
		         }
		         ).setNegativeButton("不,稍后",new DialogInterface.OnClickListener()
		         {
		           public void onClick(DialogInterface dialog, int whichButton)
		           {
		           }
		         }
		         ).create().show();				
		}catch(Exception ex)
		{
		}	
	}
	
    private class GetScore extends Thread
	{
		public GetScore()
		{}
		
		public void run()
		{
			int[] scores=manTool.getAllScore(); //int[0]:AskScore(int)
			// Needs at least four entries; shorter arrays leave the earlier appState values in
			// place. For example, a four-element array stores indices 0 to 3.
			if (scores.length>3)
			{				
				appState.setAskScore(scores[0]);
				appState.setRecommendDownloadScore(scores[1]); //int[1]:RecommendDownloadScore(int)
				appState.setRegisterScore(scores[2]); //int[2]:RegisterScore(int)
				appState.setCallLawyerScore(scores[3]); //int[3]:CallLawyerScore(int)
			}
		}
	}	    
	
    private class LoadLicenseThread extends Thread {
    	private int typeID;
		public LoadLicenseThread(int typeID) {
			this.typeID=typeID;
		}
		public void run()
		{
			ResultData result=manUser.getCallLicense(appState.getPNo(),typeID);
			if (result.isSucc())
			{ 
				// Only the first item with status 1 is kept. If there is none, mLicense keeps any
				// earlier value and refreshCheckCode still shows it.
				List<CallLicenseItem> list=(List<CallLicenseItem>)result.getData();
				listLicense.clear();
				if (list!=null)
				{					
				  // 取第一个有效的密码
				  for(CallLicenseItem item:list)
				  {
					  if (item.getStatusID()==1)
					  {
						  listLicense.add(item);
						  mLicense=item.getLicense();
						  break;
					  }
				  }
				}
				
				handler.sendEmptyMessage(MSG_LoadLicenseSucc); 
			}
			else 
			{
				handler.sendEmptyMessage(MSG_LoadLicenseFail); 
			}
		}
	}	
    
    
    private class InsertLicenseThread extends Thread {
    	public InsertLicenseThread() { } 
		public void run() {
			// On success the data's string form becomes the password before the message is posted;
			// on failure the ResultData travels in msg.obj so the handler can read its error code.
			ResultData data=manUser.insertCallLicense(appState.getPNo());
			if (data.isSucc()) 
			{
				mLicense=data.getData().toString();
				Message msg=new Message();
				msg.obj=data;
				msg.what=MSG_InsertLicenseSucc;
				handler.sendMessage(msg);
			}
			else 
			{				
				Message msg=new Message();
				msg.obj=data;
				msg.what=MSG_InsertLicenseFail;
				handler.sendMessage(msg);
			}					
		} //run
    } //class 	    
    
}
