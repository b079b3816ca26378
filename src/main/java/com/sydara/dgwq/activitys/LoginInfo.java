/*
 * Shows the signed-in user's login name, real name and login time, and offers links to change the
 * password, update the profile, change the login name, bind a mobile number or log out. Two worker
 * threads call the shared UserSystem off the main thread: one fetches base user info on every
 * create, and the other logs out. Both post results to the handler, which updates MyApp's shared
 * login state, the "WorkerRight" preferences and the views, then dismisses the progress dialog.
 * viewUserInfo reads MyApp each time it runs and opens Login instead when no positive PNo is held.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserBaseInfo;
import com.sydara.dgwq.util.UserSystem;

import java.util.HashSet;

public class LoginInfo extends Activity {

	private Button back, search, set;
	private TextView tvLoginName,tvLoginTime;
	private TextView tvChangePwd, tvUpdateUserInfo,tvChangeUserName;
	private LinearLayout llBindMobile;
	private Button btnBindMobile,btnLogout;
	
	private ProgressDialog processDialog;

	private Intent intent;
	private SharedPreferences sharePre;
	private MyApp appState;
	
	private Bundle bundle; // 传值

	/**
	 * Values of Message.what posted by the worker threads and switched on in the handler.
	 */
	private final int Msg_LogoutFail = 0;
	private final int Msg_LogoutSucc = 1;	
	private final int Msg_GetUserInfoFail = 3;
	private final int Msg_GetUserInfoSucc = 4;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int RC_UpdateUserInfo = 1;
	private final int RC_ChangeLoginName = 2;
	
	/**
	 * mRealName is shown in parentheses after the login name. It starts from the launching extras
	 * and is later replaced by the fetched user info or by results returned from the edit screens.
	 */
	private String mUserName = "",mRealName = "";
	
	/**
	 * A single instance, used by both LogoutThread and GetUserInfoThread.
	 */
	private UserSystem man = new UserSystem();

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views; the worker threads reach the UI only through this handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_LogoutFail:
				Toast.makeText(LoginInfo.this, "退出登录失败，请重试", Toast.LENGTH_SHORT)
						.show();
				break;
			case Msg_LogoutSucc:
				// 清空保存的用户信息
				SharedPreferences.Editor sharedata = getSharedPreferences(
						"WorkerRight", 0).edit();
				// Blanks every stored login field so a later launch cannot restore the session;
				// commit writes synchronously, before the activity finishes.
				sharedata.putInt("Login_User_PNo", 0);
				sharedata.putString("Login_User_Pwd", "");
				sharedata.putString("Login_Date", "");
				sharedata.putString("Login_GUID", "");
				sharedata.putBoolean("Login_IsLawyer", false);
				sharedata.putString("Login_RefreshToken","");
				sharedata.commit();
				// 清空appState的用户信息
				appState.setLawyer(false);
				appState.setPNo(0);
				appState.setLoginName("");
				appState.setLoginTime("");
				appState.setMustBindMobile(false);
				appState.setAccessToken("");
				appState.setRefreshToken("");
				Toast.makeText(LoginInfo.this, "成功退出登录", Toast.LENGTH_SHORT)
						.show();
				LoginInfo.this.overridePendingTransition(0, R.anim.left2right);
				// Re-registers push with an empty alias and only the "all" tag, dropping the
				// per-user alias.
				HashSet<String> tags = new HashSet<String>();
				tags.add("all");
				JPushInterface.setAliasAndTags(getApplicationContext(), "", tags);
				// Reports RESULT_OK to a caller that started this screen for a result, then closes
				// the screen.
				LoginInfo.this.setResult(RESULT_OK,intent); 
				LoginInfo.this.finish();
				break;
			case Msg_GetUserInfoFail:
				Toast.makeText(LoginInfo.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
				break;	
			case Msg_GetUserInfoSucc:
				UserBaseInfo userInfo = (UserBaseInfo) msg.obj;
				int userPNo = userInfo.getUserPNo();
				// Only a positive PNo is accepted as a real user; otherwise MyApp and the views
				// keep what they already had.
				if(userPNo > 0){
					appState.setPNo(userPNo);
					appState.setLoginName(userInfo.getUserName());
					appState.setMustBindMobile(userInfo.isMustBindMobile());
					mRealName = userInfo.getRealName();
					viewUserInfo(); //更新界面显示
				}
				break;
			}
			// Runs after every message type and closes the dialog that the logout click showed.
			processDialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or the title bar cannot be
		// removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login_info);
		// 保存每次启动信息
		TraceSystem.addTrace(LoginInfo.this, "");

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");		
		sharePre = getSharedPreferences("WorkerRight", 0);
		appState = ((MyApp) getApplicationContext());

		tvLoginName = (TextView) findViewById(R.id.tvLoginName);
		tvLoginTime = (TextView) findViewById(R.id.tvLoginTime);
		tvChangeUserName = (TextView) findViewById(R.id.tvChangeUserName);
		llBindMobile = (LinearLayout) findViewById(R.id.llBindMobile);
		
		intent = getIntent();
		// Extras are optional; without them mRealName stays "" until the fetch result arrives.
		bundle = intent.getExtras();// 获取传过来的值
		if (bundle != null) {
			mUserName = bundle.getString("username");
			mRealName = bundle.getString("realname");
		}
		
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LoginInfo.this.finish();
				LoginInfo.this.overridePendingTransition(0, R.anim.left2right);
			}
		});

		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(LoginInfo.this, Search.class);
				startActivity(intent);
				LoginInfo.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});

		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(LoginInfo.this, Set.class);
				startActivity(intent);
				LoginInfo.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});

		// 修改密码
		tvChangePwd = (TextView) findViewById(R.id.tvChangePwd);
		// Wraps the string in <u> so the TextView renders it underlined, like a link.
		tvChangePwd.setText(Html.fromHtml("<u>" + getString(R.string.login_button_changepwd) + "</u>"));
		tvChangePwd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(LoginInfo.this,
						ChangePassword.class);
				startActivity(intent);
				LoginInfo.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		
		// 修改用户资料
		tvUpdateUserInfo = (TextView) findViewById(R.id.tvUpdateUserInfo);
		tvUpdateUserInfo.setText(Html.fromHtml("<u>" + 
				getString(R.string.title_update_userinfo) + "</u>"));
		tvUpdateUserInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(LoginInfo.this,
						UpdateUserInfo.class);
				startActivityForResult(intent,RC_UpdateUserInfo);
				LoginInfo.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});

		// 更改用户名
		tvChangeUserName.setVisibility(View.GONE);
		tvChangeUserName.setText(Html.fromHtml("<u>" + getString(R.string.title_change_username) + "</u>"));
		tvChangeUserName.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(LoginInfo.this,
						ChangeLoginName.class);
				startActivityForResult(intent,RC_ChangeLoginName);
				LoginInfo.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});		
		
		// 绑定手机号码
		btnBindMobile = (Button) findViewById(R.id.btnBindMobile);
		btnBindMobile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LoginInfo.this,BindMobile.class);
				Bundle b = new Bundle();
				// Login names starting with "wx" send loginType 2 and all others send 1, so
				// "wx123" gives 2 and "abc" gives 1.
				if(appState.getLoginName().startsWith("wx")){
					b.putInt("loginType", 2);
				}else{
					b.putInt("loginType", 1);
				}
				b.putInt("userPNo", appState.getPNo());
				i.putExtras(b);
				startActivity(i);
				LoginInfo.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});

		// 退出登录
		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Name and GUID come from the stored preferences, not from MyApp. The dialog is
				// shown before the thread starts so that the handler's dismiss has something to
				// close.
				String strLoginName = sharePre.getString("Login_User_Name", "");			
				String strLoginGUID = sharePre.getString("Login_GUID", "");
				processDialog.show();
				LogoutThread tLogout = new LogoutThread(strLoginName, strLoginGUID);
				tLogout.start();
			}
		});
		
		// 获取用户信息
		GetUserInfoThread tGetUserInfo = new GetUserInfoThread();
		tGetUserInfo.start();
	}

	// 手机自带返回键功能
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 makes a held key finish only once. The event is still passed on to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			LoginInfo.this.finish();
			LoginInfo.this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Redraws from MyApp whenever the screen comes back, for example from ChangePassword or
		// BindMobile, picking up changes made there.
		viewUserInfo();
		
		//百度统计
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		
		//百度统计
		StatService.onPause(this);
	}
	
	private void viewUserInfo(){
		// A PNo below 1 means no signed-in user, so this opens Login and closes this screen. A
		// launch with PNo 0 never shows the user details.
		if(appState.getPNo() < 1){
			intent = new Intent(LoginInfo.this, Login.class);
			startActivity(intent);
			LoginInfo.this.finish();
			LoginInfo.this.overridePendingTransition(0, R.anim.left2right);
		}else{
			String userName = appState.getLoginName();			
			// With login name "abc" and real name "R", this shows "登录名：abc (R)". A null or blank
			// real name drops the parentheses.
			tvLoginName.setText("登录名：" + userName + (mRealName != null && mRealName.trim().length()>0 ? (" ("+mRealName+")") : ""));
			tvLoginTime.setText("登录时间：" + appState.getLoginTime());

			// Users who must bind a mobile see the bind row and no change-name link; all other
			// users see the reverse.
			if(appState.isMustBindMobile()){
				llBindMobile.setVisibility(View.VISIBLE);
				tvChangeUserName.setVisibility(View.GONE);
			}else{
				llBindMobile.setVisibility(View.GONE);
				tvChangeUserName.setVisibility(View.VISIBLE);
			}
				
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes are handled the same way: "realname" is read from the result, with
		// null turned into "", and the views are redrawn. Cancelled results are ignored.
		if(requestCode == RC_UpdateUserInfo){
			if (resultCode == RESULT_OK) {
					Bundle bunde = data.getExtras();
					if (bunde != null) {
						String strRealName = bunde.getString("realname");
						if(strRealName == null) strRealName = "";
						mRealName = strRealName;
						viewUserInfo();
					}
			}
		}else if(requestCode == RC_ChangeLoginName){
			if (resultCode == RESULT_OK) {
				Bundle bunde = data.getExtras();
				if (bunde != null) {
					String strRealName = bunde.getString("realname");
					if(strRealName == null) strRealName = "";
					mRealName = strRealName;
					viewUserInfo();
				}
			}
		}
	}

	/**
	 * Captures the name and GUID at click time, runs the logout call off the main thread and posts
	 * success or failure to the handler.
	 */
	private class LogoutThread extends Thread {
		private String loginName;
		private String loginGUID;

		public LogoutThread(String loginName, String loginGUID) {
			this.loginName = loginName;
			this.loginGUID = loginGUID;
		}

		public void run() {
			if (man.LogoutUser(loginName, loginGUID)) {
				handler.sendEmptyMessage(Msg_LogoutSucc);
			} else {
				handler.sendEmptyMessage(Msg_LogoutFail);
			}
		}
	}

	/**
	 * Posts the UserBaseInfo from ResultData.getData as msg.obj; the handler casts it back, so
	 * getData must hold a UserBaseInfo on success.
	 */
	private class GetUserInfoThread extends Thread {

		public GetUserInfoThread() {
			
		}

		public void run() {
			ResultData rd = man.getUserBaseInfo();	
			if (rd.isSucc()) {
				Message msg = new Message();
				msg.what = Msg_GetUserInfoSucc;
				msg.obj = rd.getData();
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(Msg_GetUserInfoFail);
			}
		}
	}
}
