/*
 * Lets a user request a password reset for a login name that must be a mobile number or an email
 * address. getPassword() validates the input and then starts a GetPwdThread. The thread calls
 * UserSystem.resetUserPassword off the UI thread and posts Msg_Succ or Msg_Fail to handler, which
 * reacts on the UI thread and dismisses the progress dialog. A mobile success opens
 * ChangePasswordByReset for a result, while an email success returns at once. Both paths end in
 * close(), which hands "getpassword_ok" and "userName" back to the caller.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;

public class GetPassword extends Activity{

	private ProgressDialog processDialog;
	private Button back,search,set,btnLogin;
	private EditText etLoginName;
	private SharedPreferences sharePre;
	
	/**
	 * Starts as the launching intent; close() attaches bundle to it and returns it as the activity
	 * result.
	 */
	private Intent intent;
	/**
	 * Extras of the launching intent; close() adds the outcome keys to this same bundle, so any
	 * extras the caller passed go back with the result.
	 */
	private Bundle bundle;
	
	/**
	 * Codes posted by GetPwdThread to handler in msg.what.
	 */
	private final int Msg_Fail=0;
	private final int Msg_Succ=1;
	private final int Msg_ExistUser=2;
	/**
	 * Request code for ChangePasswordByReset; onActivityResult closes only when this code comes
	 * back with RESULT_OK.
	 */
	private final int RC_ChangePwd=1;
	
	/**
	 * Error codes read from ResultData.getErrorCode(); both map to their own texts in
	 * getPostErrorMsg, and -2 also gets a dialog in the handler.
	 */
	private final int ErrorCode_NoUser=-2;
	private final int ErrorCode_TimeLimit=-6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_password);
		TraceSystem.addTrace(this,"");

		sharePre=this.getSharedPreferences("WorkerRight", MODE_PRIVATE);
		
		intent=getIntent();
		bundle=intent.getExtras(); 
		
		etLoginName = (EditText)findViewById(R.id.etLoginName);
		// Prefills the field with the last saved login name, or leaves it empty if none was
		// stored.
		etLoginName.setText(sharePre.getString("Login_User_Name",""));
		etLoginName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only to ACTION_UP runs one request per Enter press rather than one for
				// down and one for up; returning false leaves the key to normal handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					getPassword();
				}
				return false;
			}
		});

		processDialog=new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");
		
		back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				GetPassword.this.finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		
		search=(Button)findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				intent=new Intent(GetPassword.this,Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		
		set=(Button)findViewById(R.id.set);
		set.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				intent=new Intent(GetPassword.this,Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});


		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getPassword();
			}
		});
		
	}
	
	
	/**
	 * Checks run in order and stop at the first failure: empty input, then a value that is neither
	 * an email nor a mobile number, then the 90-second throttle. The throttle clock starts only on
	 * a successful reset, so a failed attempt can be retried at once. Example: a success at 0 ms
	 * and a new request at 60000 ms gives 60000 < 90000, so only a toast is shown.
	 */
	private void getPassword(){
		String str_user=etLoginName.getText().toString();
		
		if(str_user.length()<1) {
			Toast.makeText(GetPassword.this, "必须输入登录名", Toast.LENGTH_SHORT).show();
		} else if(PublicSystem.IsEmail(str_user) == false && PublicSystem.IsMobile(str_user) == false) {
			Toast.makeText(GetPassword.this, "登录名必须是手机号码或邮箱", Toast.LENGTH_SHORT).show();
		}else if((System.currentTimeMillis()-mLastGetGetPasswordTime)<90000){// 短于90秒提醒 
    		Toast.makeText(this, "离上次取得密码90秒后才能再操作", Toast.LENGTH_SHORT).show();
    	} else{
    		// The progress dialog is shown before the thread starts, and the handler dismisses it
    		// when a message arrives.
    		Util.hideSoftInput(GetPassword.this);
        	processDialog.show();
    		GetPwdThread thread=new GetPwdThread(str_user);
    		thread.start();
    	}		
	}
	
	
	/**
	 * Login name of the last successful request. The worker thread sets it before posting
	 * Msg_Succ, so the handler sees it when choosing the mobile path, and close() returns it.
	 */
	private String mLoginName="";
	/**
	 * Time of the last successful reset in epoch milliseconds; starting at 0 lets the first
	 * request pass the 90-second check.
	 */
	private long mLastGetGetPasswordTime=0;
	
	
	/**
	 * 画面按键处理
	 *@param keyCode 按键代码
	 *@param event 事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		// Only the first back press, not auto-repeats, finishes with the slide-out animation; the
		// event still goes on to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case Msg_Fail:
				// Falls back to -1 when the failure message carries no ResultData, which
				// getPostErrorMsg shows as a generic failure ending in "(Error code:-1)".
				int errorCode=-1;
				if(msg.obj != null){
					ResultData rdResult = (ResultData)msg.obj;
					errorCode = rdResult.getErrorCode();	
				}
				
				// A missing user gets a dialog offering registration instead of a toast, so
				// getPostErrorMsg's own no-user branch is not reached from here.
				if(errorCode==ErrorCode_NoUser ) {// 用户不存在
					showMessageBox("用户不存在", 
							"用户名\""+etLoginName.getText().toString()+"\"不存在；\n请确定用户名是否正确；\n如该用户名未注册过，请点注册。");
					
				}else{
					Toast.makeText(GetPassword.this,getPostErrorMsg(errorCode), Toast.LENGTH_LONG).show();
				}
				break;
			case Msg_Succ:
				mLastGetGetPasswordTime=System.currentTimeMillis();
				
				ResultData data = (ResultData)msg.obj;
				// A mobile user must finish on ChangePasswordByReset, whose RESULT_OK triggers
				// close() in onActivityResult; an email user is finished here.
				if(PublicSystem.IsMobile(mLoginName)){ // 手机发送快速验证
					// For a mobile reset the success payload is cast to Integer and passed on as
					// "PNo".
					int resetPNo = (Integer)data.getData();
						
					Intent i = new Intent(GetPassword.this,ChangePasswordByReset.class);
					Bundle b = new Bundle();
					b.putInt("PNo", resetPNo);
					i.putExtras(b);
					startActivityForResult(i, RC_ChangePwd);
					overridePendingTransition(R.anim.right2left,R.anim.hold);
					
					Toast.makeText(GetPassword.this,getText(R.string.msg_resetpassword_sendsms).toString(), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(GetPassword.this,getText(R.string.msg_resetpassword_email_succ).toString(), Toast.LENGTH_LONG).show();
					close();
				}
				break;
			case Msg_ExistUser:
				break;
			}						    
			// Runs after every case, including the empty Msg_ExistUser one, so the dialog from
			// getPassword() closes once any message is handled.
			processDialog.dismiss(); 
		}
	};
	
	
	/**
	 * Builds a two-button dialog. "注册" opens Register with the typed name under "loginName" and
	 * finishes this activity, while "修改用户名" returns focus to the name field. Any exception while
	 * building or showing it is caught and ignored.
	 */
	private void showMessageBox(String title,String message){
		try{
			// 用户不存在，提供\"注册\"和\"修改用户名\"两种选择。
			AlertDialog alert = new AlertDialog.Builder(this).setTitle(title)
			.setMessage(message)
			.setPositiveButton("注册", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Bundle b = new Bundle();
					b.putString("loginName",etLoginName.getText().toString());
					
					intent=new Intent(GetPassword.this,Register.class);
					intent.putExtras(b);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left,R.anim.hold);
					
					GetPassword.this.finish();
				}
			}).setNegativeButton("修改用户名",new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					etLoginName.requestFocus();
				}
			}).create();
			alert.show();
			}catch(Exception e){}

	}
	
	
	/**
	 * Maps an error code to display text: 999000 gives the network error string, and -2 and -6 get
	 * their own strings. Any other code gets the generic reset-failure text with the code
	 * appended, so -5 gives "<failure text>(Error code:-5)".
	 */
	private String getPostErrorMsg(int errorCode){
		String errmsg;
		
		if(errorCode==999000){
			errmsg=getText(R.string.network_error).toString();
		}else if(errorCode==ErrorCode_NoUser ) {
			errmsg=getText(R.string.msg_nouser_error).toString();
		}else if(errorCode==ErrorCode_TimeLimit) {
			errmsg=getText(R.string.msg_time_limit_error).toString();
		}else{
			errmsg=getText(R.string.msg_resetpassword_fail).toString()+"(Error code:"+errorCode+")";
		}

		return errmsg;
	}
	
	
	/**
	 * Marks success with "getpassword_ok"=true and "userName"=mLoginName in the launching extras,
	 * then finishes with the slide-out animation.
	 */
	private void close(){
		bundle.putBoolean("getpassword_ok", true);
		bundle.putString("userName", mLoginName);
		//返回取得密码结果
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(0, R.anim.left2right);
	}
	
	
	///////////////////////////////////////////////
	// Thread
	///////////////////////////////////////////////
	private class GetPwdThread extends Thread{

		private String userName;
		
		public GetPwdThread(String userName){
			this.userName=userName;
		}
		
		/**
		 * Runs the blocking reset call off the UI thread and reports only through handler, since
		 * views may not be touched here; the ResultData travels in msg.obj for both outcomes.
		 */
		public void run(){
			UserSystem man=new UserSystem();
			ResultData data=man.resetUserPassword(userName);
			
			if(data.isSucc()) {
				mLoginName = userName;
				Message msg=new Message();
				msg.what=Msg_Succ;
				msg.obj = data;
				handler.sendMessage(msg);
				
			}else{
				Message msg=new Message();
				msg.what=Msg_Fail;
				msg.obj = data;
				handler.sendMessage(msg);
			}
			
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


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any other request code, or a cancelled password change, leaves this screen open for
		// another attempt.
		if(requestCode==RC_ChangePwd && resultCode==RESULT_OK) {
			close();
		}
	}
	
	
}
