/*
 * Receives callbacks from the Tencent SDK and handles two cases. When Point or RecommendDownload
 * has set its ShareApping flag, the flags are cleared, a logged-in user is credited share points
 * on a background thread at most once per 10 seconds, and the activity closes. When the response
 * is a successful authorization and Login.isWeixinLogining is set, WeixinLoginThread exchanges the
 * code on a background thread and posts the result to handler. On success the handler calls
 * setLogin to store the session in preferences and MyApp, then opens BindMobile or shows a toast;
 * on failure it shows an error; either way it finishes.
 */
package com.sydara.dgwq.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.BindMobile;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.Point;
import com.sydara.dgwq.activitys.RecommendDownload;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.UserSystem;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

public class WXEntryActivity extends Activity{
	
	private MyApp appState; 
	private ProgressDialog processDialog;
	private UserSystem manUser ;
	
	private final int Msg_LoginFail = 0;
	private final int Msg_LoginSucc = 1;
	/**
	 * Static so the throttle spans activity instances: a credit at 0 s blocks one at 5 s but
	 * allows one at 12 s.
	 */
	private static long mLastAddScoreTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    appState = (MyApp)this.getApplicationContext();
	    processDialog = new ProgressDialog(this);
	    processDialog.setMessage("正在处理中..."); 
	    manUser = new UserSystem();
	   
	    // Runs before the share check, so every callback intent is parsed as an authorization
	    // response first.
	    handleIntent(getIntent());
	    // Clearing both flags keeps a later callback from being treated as another share.
	    if (Point.ShareApping  || RecommendDownload.ShareApping ) {
	    	if (Point.ShareApping)
	    		Point.ShareApping = false;
	    	if (RecommendDownload.ShareApping)
	    		RecommendDownload.ShareApping = false;
	    	
	    	// A PNo of 0 or less means no logged-in user, so no points are credited.
	    	if (appState.getPNo() > 0) {	    		
			    if (System.currentTimeMillis() - mLastAddScoreTime > 10 * 1000) {
			    	Thread t =  new Thread(run_AddShareScore);					    		    	
			    	t.start();
			    	mLastAddScoreTime = System.currentTimeMillis();
			    }	    	
			}
	    	finish();
	    }
	}	
	/**
	 * Runs off the main thread, started only from the throttled branch in onCreate.
	 */
	Runnable run_AddShareScore = new Runnable() {
	    	@Override
	    	public void run() {
	    		manUser.shareScore(appState.getPNo());
	    	}
	    };
	
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent){
		 Bundle bundle = intent.getExtras(); 
		 // errCode 0 means success; any other code closes the activity.
		 SendAuth.Resp resp = new SendAuth.Resp(bundle);

		 if (resp.errCode == 0){ 
			 // The flag is cleared before the check on code, so a repeated intent cannot start a
			 // second login.
			 if (Login.isWeixinLogining){
				 Login.isWeixinLogining = false;
				 
				 String code = resp.code;
				 if (null == code || code.length() < 1) {
					 finish();
					 return;
				 }
				 
				 processDialog.show();
				 
				 // appID is passed as 0, together with the device id held by MyApp.
				 WeixinLoginThread tWXLogin = new WeixinLoginThread(code, 0, appState.DeviceID);
				 tWXLogin.start();
			 }
	        
		 } else { 
			 finish();
		 }

	}
	
	private class WeixinLoginThread extends Thread {
		private String code;
		private int appID;
		private String deviceID;
		public WeixinLoginThread(String code, int appID, String deviceID) {
			super();
			this.code = code;
			this.appID = appID;
			this.deviceID = deviceID;
		}

		@Override
		public void run() {
			
			// Tokens are written to MyApp on this background thread before the success message is
			// posted.
			LoginResult result = manUser.WeixinLogin(code, appID, deviceID);
			if (result.isSucc()) {
				Message msg = new Message();
				msg.what = Msg_LoginSucc;
				msg.obj = result;
				msg.arg1 = 1;
				appState.setLawyer(result.isLawyer());
				appState.setAccessToken(result.getAccessToken());
				appState.setRefreshToken(result.getRefreshToken());
				appState.setTokenExpiresIn(result.getExpiresIn());
				appState.setLastGetTokenTime(System.currentTimeMillis());
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = Msg_LoginFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
			
		}
		
	}
	
	private void setLogin(LoginResult result) {
		MainTab.LoginChecked = true;
		// Always true here, so the real user values are written to preferences.
		boolean bRemember = true;
		Date time = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strLoginTime = sdf.format(time);
		int userPNo = result.getPno();
		boolean isLawyer = result.isLawyer();
		
		String strLoginGuid = "";
		if (bRemember){
			strLoginGuid = result.getLoginGUID();				
		}
		
		// Login state lives in the private preferences file read by the rest of the app under
		// these keys.
		SharedPreferences preference = getSharedPreferences("WorkerRight",0);		
		SharedPreferences.Editor sharedata = preference.edit();
		if (bRemember){
			sharedata.putInt("Login_User_PNo", userPNo);
			sharedata.putString("Login_User_Name", result.getUserName());
			sharedata.putString("Login_Date", strLoginTime);
			sharedata.putString("Login_GUID", strLoginGuid);
			sharedata.putBoolean("Login_IsLawyer", isLawyer);
        
		}
		else {
			sharedata.putInt("Login_User_PNo", 0);
			sharedata.putString("Login_User_Name", "");
			sharedata.putString("Login_Date", "");
			sharedata.putString("Login_GUID", "");
			sharedata.putBoolean("Login_IsLawyer", false);		
		}
		
		sharedata.commit();
		
		appState.setPNo(userPNo);
		appState.setLoginName(result.getUserName());
		appState.setLoginTime(strLoginTime);
		appState.setMustBindMobile(result.isMustBindMobile());
		appState.setLawyer(isLawyer);
		HashSet<String> tags = new HashSet<String>();
		tags.add("all");
		// 设置别名和标签
		JPushInterface.setAliasAndTags(getApplicationContext(),String.valueOf(userPNo) ,tags);
		
		appState.setLocationOption();
		// The location options are applied before the client is started.
		appState.mLocationClient.start();
	}
	/**
	 * The progress dialog is dismissed after every message, including unknown codes.
	 */
	private Handler handler = new Handler() {
		   public void handleMessage(Message msg) {
		        switch(msg.what) {
		            case Msg_LoginSucc:
		            	LoginResult result = (LoginResult) msg.obj;
		    	     	setLogin(result);		
		    	     	// Users who must bind a mobile number go to BindMobile with login type 2
		    	     	// and their PNo; the activity finishes in both cases.
		    	     	if (result.isMustBindMobile()){
		    	     		Intent i = new Intent(WXEntryActivity.this, BindMobile.class); 
		    	     		Bundle b = new Bundle();
							b.putInt("loginType", 2); 
							b.putInt("userPNo", result.getPno());
							i.putExtras(b);	

				     		startActivity(i);
				     		overridePendingTransition(R.anim.right2left, R.anim.hold);
		    	     		
		    	     		Toast.makeText(WXEntryActivity.this, "绑定手机完成注册，以获得更好的服务", Toast.LENGTH_LONG).show();		    	     		
		    	     	}
		    	     	else{
		    	     		Toast.makeText(WXEntryActivity.this, "微信登录成功", Toast.LENGTH_SHORT).show();	
		    	     	}
		    	     	WXEntryActivity.this.finish();
		            	break;
		            case Msg_LoginFail:		            	
		            	LoginResult rd = (LoginResult) msg.obj;
		            	String errorMsg = getErrorMsg(rd.getErrorCode());
		            	Toast.makeText(WXEntryActivity.this, errorMsg, Toast.LENGTH_LONG).show();
		            	WXEntryActivity.this.finish();
		            	break;
		           
		            default:
		           
		        }
		        processDialog.dismiss();
		    }

			
		};
		private String getErrorMsg(int nErrorCode){
			String result = "登录失败，请重试";
			// Only code 999000 maps to the network error text; every other code gets the generic
			// retry message.
			if (nErrorCode == 999000) {
				result = getText(R.string.network_error).toString();
			}
			
			return result;
		}

}
