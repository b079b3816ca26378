/*
 * Lets a user request an SMS check code for a phone number and then bind that number to the
 * account given by the userPNo extra, finishing with RESULT_OK once the bind succeeds. Clicks
 * start GetCheckCodeThread or BindThread for the server calls, and each thread posts a message
 * code to handler, which runs on the main thread and does all UI work. On a successful bind the
 * handler stores the login data in the "WorkerRight" preferences and in MyApp, sets JPush alias
 * and tags, then finishes. The flags isPosting and isGetCheckCoding, the last check-code time,
 * mWaitTime and timer are shared between the click handlers, the worker threads and the handler.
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
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class BindMobile extends Activity {

	private EditText etLoginName, etCheckCode;
	private SharedPreferences sharePre;
	private Intent intent;
	private Bundle bundle;
	private ToolSystem toolSystem;
	private ProgressDialog processDialog;
	private MyApp appState;
	private Button btnBind, btnGetCheckCode, back;
	private TextView remark;

	/**
	 * Message codes for bind results; every constant used as a case label in handler must differ
	 * from the others or the switch will not compile, which today means 0, 1, 2, 4, 6, 10, 11, 12
	 * and 13.
	 */
	private final int Msg_LoginFail = 0;
	private final int Msg_LoginSucc = 1;
	private final int Msg_ExistUser = 2;// 用户名已存在

	/**
	 * Compared against server error codes: ErrorCode_ErrorCheckCode in getErrorMsg for bind
	 * results, ErrorCode_TimeLimit in GetCheckCodeThread for check-code requests, and
	 * ErrorCode_ExistUser as a handler case label.
	 */
	private static final int ErrorCode_ExistUser = 2;
	private static final int ErrorCode_ErrorUserName = 3;//错误的用户名
	private static final int ErrorCode_ErrorCheckCode = 4;//错误的验证码
	private static final int ErrorCode_TimeLimit = 4;// 频繁获取验证码

	/**
	 * Set true at the start of BindThread.run and cleared by handler on either bind result; while
	 * it is true, bindMobile refuses to start another bind.
	 */
	private boolean isPosting = false;

	private UserSystem manUser = new UserSystem();
	private boolean mLogined = false;
	/**
	 * Set on the main thread before GetCheckCodeThread starts and cleared by that thread after the
	 * server call, so clicks made during the request are rejected.
	 */
	private boolean isGetCheckCoding = false;
	/**
	 * Starts at 0, so the first click passes the 90-second check; it is set only on a successful
	 * request, so failed requests can be retried at once.
	 */
	private long mLastGetCheckCodeTime = 0;
	/**
	 * Seconds left on the get-code button countdown; reset to 90 on each successful request and
	 * decremented once a second by the timer task.
	 */
	private long mWaitTime = 90;
	private int mLoginType = 1;//1-qq, 2-weixin
	private int mUserPNo = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bind_mobile);

		TraceSystem.addTrace(this, "");

		// Same preferences file that handler writes the login data to after a successful bind.
		this.sharePre = this.getSharedPreferences("WorkerRight", 0);
		this.toolSystem = new ToolSystem();
		this.intent = this.getIntent();
		this.bundle = this.intent.getExtras();
		// loginType 2 makes BindThread call BindMobileByWeixin, and any other value calls
		// BindMobileByQQ; a userPNo below 1 makes bindMobile refuse to run.
		this.mLoginType = this.bundle.getInt("loginType", 1);
		this.mUserPNo = this.bundle.getInt("userPNo", 0);

		this.processDialog = new ProgressDialog(this);
		this.processDialog.setMessage("正在处理中...");

		this.appState = (MyApp) this.getApplicationContext();

		this.etLoginName = (EditText) findViewById(R.id.etLoginName);
		this.etCheckCode = (EditText) findViewById(R.id.etCheckCode);
		this.remark = (TextView) findViewById(R.id.remark);

		String strLoginName = "";
		if (this.bundle != null) {
			strLoginName = this.bundle.getString("loginName");
		}
		// Prefills the number from the loginName extra when it is non-empty, otherwise from the
		// device line number, which may be "".
		if (strLoginName != null && strLoginName.length() > 0) {
			this.etLoginName.setText(strLoginName);
		} else {
			this.etLoginName.setText(this.getMobileNum());
		}

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog();
			}
		});

		//验证码输入框，回车事件监听
		this.etCheckCode.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-up submits the bind; returning false still lets the edit text
				// handle the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					bindMobile();
				}
				return false;
			}
		});

		this.btnGetCheckCode = (Button) findViewById(R.id.btnGetCheckCode);
		this.btnGetCheckCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str_user = BindMobile.this.etLoginName.getText().toString().trim();

				if (str_user.length() < 1) {
					Toast.makeText(BindMobile.this, "必须输入手机号码", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!PublicSystem.IsMobile(str_user)) {
					Toast.makeText(BindMobile.this, "手机号码格式有误", Toast.LENGTH_SHORT).show();
					return;
				}
				if (BindMobile.this.isGetCheckCoding) {
					Toast.makeText(BindMobile.this, "正在获取验证码中...", Toast.LENGTH_SHORT).show();
					return;
				}
				// Example: with a success 30 s ago, nPassTime is 30000, which is below 90000, so
				// the request is rejected; the limit matches the 90-second button countdown.
				long nPassTime = System.currentTimeMillis() - BindMobile.this.mLastGetCheckCodeTime;
				if (nPassTime < 90 * 1000) {
					Toast.makeText(BindMobile.this, "离上次获得验证码90秒后才能再获取", Toast.LENGTH_SHORT).show();
					return;
				}
				// Set before start so a second click during the request stops at the
				// isGetCheckCoding check.
				BindMobile.this.isGetCheckCoding = true;
				GetCheckCodeThread t = new GetCheckCodeThread(str_user);
				t.start();
			}
		});

		this.btnBind = (Button) findViewById(R.id.btnBind);
		this.btnBind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindMobile();
			}
		});
	}

	/**
	 * Checks run in this order: a bind user is set, the number and code are non-empty, the number
	 * passes IsMobile, no bind is in flight; only then is a thread started.
	 */
	private void bindMobile() {
		//是否指定了绑定用户
		int nUserPNo = BindMobile.this.mUserPNo;
		if (nUserPNo < 1) {
			Toast.makeText(this, "必须指定绑定用户", Toast.LENGTH_SHORT).show();
			return;
		}

		String str_user = BindMobile.this.etLoginName.getText().toString().trim();
		String str_checkcode = BindMobile.this.etCheckCode.getText().toString().trim();

		if (str_user.length() < 1) {
			Toast.makeText(this, "必须输入手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (str_checkcode.length() < 1) {
			Toast.makeText(this, "必须输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!PublicSystem.IsMobile(str_user)) {
			Toast.makeText(this, "登录名必须是手机号码", Toast.LENGTH_SHORT).show();
			return;
		}

		//重复提交
		if (isPosting) {
			Toast.makeText(this, "正在绑定中", Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog stays up until the handler gets the thread's result, because both result
		// paths end by dismissing it.
		processDialog.show();
		// The appID argument is always passed as 0 from here.
		BindThread bind = new BindThread(nUserPNo, str_user,
				0, str_checkcode);
		bind.start();

	}

	/**
	 * Returns the SIM line number without a "+86" prefix when IsMobile accepts it; a null number
	 * or a refused permission throws inside the try, and then "" is returned.
	 */
	private String getMobileNum(){
		TelephonyManager tm = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);

		try {
			String number = tm.getLine1Number();
			if (number.startsWith("+86")) {
				// replace removes every "+86" in the string, so "+8613800000000" becomes
				// "13800000000".
				number = number.replace("+86", "");
			}
			if (PublicSystem.IsMobile(number)) {
				return number;
			}
		}
		catch(Exception e) {}
		return "";
	}

	// 取得错误信息
	private String getErrorMsg(int nErrorCode) {
		String strResult = "";

		if (nErrorCode == 999000) { // 网络类错误
			strResult = this.getText(R.string.network_error).toString();
		}
		else {
			if (nErrorCode == ErrorCode_ErrorCheckCode) {
				strResult = "验证码错误，请重新输入，或再次获取验证码";
			}
			else {
				strResult = "绑定失败，请重试。如还是失败，请与我们联系";
			}
		}

		return strResult;
	}

	// 用Handler来更新UI
	private Handler handler = new Handler() {
		// Runs on the main thread. Only the bind result messages reach the lines at the end that
		// clear isPosting and dismiss the progress dialog.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Msg_LoginFail:
					// msg.obj is the LoginResult that BindThread posted.
					LoginResult rd = (LoginResult) msg.obj;

					String strErrorMsg = getErrorMsg(rd.getErrorCode());
					Toast.makeText(BindMobile.this, strErrorMsg, Toast.LENGTH_SHORT)
							.show();
					break;

				case Msg_LoginSucc:
					boolean autoLogin = true;

					Date time = new Date();
					// The same formatted time goes to both Login_Date and MyApp's login time, so
					// the two stay equal.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String strLoginTime = sdf.format(time);

					LoginResult rtnData = (LoginResult) msg.obj;

					int nPno = rtnData.getPno();
				boolean isLawyer = rtnData.isLawyer();
				String strGUID = "";
					if (autoLogin) {
					strGUID = rtnData.getLoginGUID();
					}

				// commit writes synchronously on the main thread before the values are copied into
				// MyApp.
				SharedPreferences userData = getSharedPreferences("WorkerRight",
						0);
				SharedPreferences.Editor sharedata = userData.edit();
					if (autoLogin) {
					sharedata.putInt("Login_User_PNo", nPno);
						sharedata.putString("Login_User_Name", rtnData.getUserName());
					sharedata.putString("Login_Date", strLoginTime);
					sharedata.putString("Login_GUID", strGUID);
						sharedata.putBoolean("Login_IsLawyer", isLawyer);
						sharedata.putString("Login_RefreshToken", rtnData.getRefreshToken());
					} else {
						sharedata.putInt("Login_User_PNo", 0);
						sharedata.putString("Login_User_Name", "");
						sharedata.putString("Login_Date", "");
						sharedata.putString("Login_GUID", "");
						sharedata.putBoolean("Login_IsLawyer", false);
						sharedata.putString("Login_RefreshToken", "");
					}

					sharedata.commit();

					// MyApp keeps the token together with its expiry and the time it was obtained,
					// so the token's age can be worked out from these values.
					appState.setPNo(nPno);
					appState.setLoginName(rtnData.getUserName());
					appState.setLoginTime(strLoginTime);
					appState.setMustBindMobile(rtnData.isMustBindMobile());
					appState.setAccessToken(rtnData.getAccessToken());
					appState.setRefreshToken(rtnData.getRefreshToken());
					appState.setTokenExpiresIn(rtnData.getExpiresIn());
					appState.setLastGetTokenTime(System.currentTimeMillis());
					appState.setLawyer(isLawyer);

					//极光推送
					HashSet<String> tags = new HashSet<>();
					if (isLawyer) {
						tags.add("lawyer");
					} else {
						tags.add("all");
					}
					JPushInterface.setAliasAndTags(getApplicationContext(),String.valueOf(nPno), tags);

					Toast.makeText(BindMobile.this,"绑定成功",Toast.LENGTH_SHORT).show();

				// The caller gets isLogined=true in the returned extras together with RESULT_OK.
				if (BindMobile.this.bundle != null) {
					BindMobile.this.bundle.putBoolean("isLogined", true);
					BindMobile.this.intent.putExtras(BindMobile.this.bundle);
				}
				setResult(RESULT_OK, BindMobile.this.intent);

				Util.hideSoftInput(BindMobile.this);

				BindMobile.this.appState.setLocationOption();
				BindMobile.this.appState.mLocationClient.start();

				BindMobile.this.finish();
					break;

				case ErrorCode_ExistUser:
					Toast.makeText(BindMobile.this, "该用户名已经存在，请用别的名称", Toast.LENGTH_SHORT)
							.show();
					break;

				// One countdown tick: after a reset to 90, the first tick decrements to 89 and
				// shows that number; at 0 the timer is cancelled and the button is re-enabled with
				// its normal text.
				case MSG_RefreshTime:
					if (mWaitTime > 0) {
						btnGetCheckCode.setText("" + mWaitTime + "秒后再获取");
						btnGetCheckCode.setEnabled(false);
					} else {
						if (timer != null) {
							timer.cancel();
						}

						btnGetCheckCode.setText(getText(R.string.register_get_checkcode));
						btnGetCheckCode.setEnabled(true);
					}
					break;

				case MSG_GetCheckCodeSucc:
					Toast.makeText(BindMobile.this, "验证码已经用短信发给您了，请查收", Toast.LENGTH_SHORT).show();

					mWaitTime = 90;
					timer = new Timer();
					// The first run comes after 300 ms and then every 1000 ms; the task runs on
					// the Timer thread, so it only posts MSG_RefreshTime and leaves the button
					// updates to handler.
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							mWaitTime--;
							handler.sendEmptyMessage(MSG_RefreshTime);
						}
					}, 300, 1000);
					break;

				case MSG_SMSTimeLimit:
					Toast.makeText(BindMobile.this, "不能频繁获取验证码，请在一分钟后再试", Toast.LENGTH_SHORT).show();
					break;

				case MSG_UnknownError:
					Toast.makeText(BindMobile.this, getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
					break;

				case MSG_CheckCodeError:
					Toast.makeText(BindMobile.this, "验证码错误，请重新输入，或再次获取验证码", Toast.LENGTH_SHORT).show();
					break;

				case MSG_NetworkError:
					Toast.makeText(BindMobile.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					break;

			}

			if (msg.what == Msg_LoginFail || msg.what == Msg_LoginSucc) {
				isPosting = false;
				processDialog.dismiss();
			}
		};
	};

	/**
	 * Runs the check-code request off the main thread and reports the outcome only through handler
	 * messages.
	 */
	private class GetCheckCodeThread extends Thread {
		private String userName;
		public GetCheckCodeThread(String userName) {
			this.userName = userName;
		}

		@Override
		public void run() {
			ResultData data = manUser.getBindMobileCheckCode(this.userName, 0);

			// Cleared before the result is checked, so the user can retry after any outcome.
			isGetCheckCoding = false;
			if (data.isSucc()) {
				mLastGetCheckCodeTime = System.currentTimeMillis();
				handler.sendEmptyMessage(MSG_GetCheckCodeSucc);
			}
			else if (data.getErrorCode() == 999000){
				handler.sendEmptyMessage(MSG_NetworkError);
			}
			else if (data.getErrorCode().equals(ErrorCode_TimeLimit)){
				handler.sendEmptyMessage(MSG_SMSTimeLimit);
			}
			else {
				handler.sendEmptyMessage(MSG_UnknownError);
			}
		}
	}

	/**
	 * Runs the bind request off the main thread; its constructor copies the values checked by
	 * bindMobile.
	 */
	private class BindThread extends Thread {
		private int userPNo;
		private String mobile;
		private int appID;
		private String checkCode;

		public BindThread(int userPNo, String mobile, int appID, String checkCode) {
			this.userPNo = userPNo;
			this.mobile = mobile;
			this.appID = appID;
			this.checkCode = checkCode;
		}

		@Override
		public void run() {
			// Set on the worker thread after start, not in bindMobile.
			isPosting = true;

			LoginResult result;
			if (mLoginType == 2) {
				result = manUser.BindMobileByWeixin(
						this.userPNo, this.mobile, this.appID, this.checkCode);
			}
			else {
				result = manUser.BindMobileByQQ(
						this.userPNo, this.mobile, this.appID, this.checkCode);
			}

			// The whole LoginResult goes in msg.obj, so handler reads either the error code or the
			// login data from it.
			if (result.isSucc()) {
				Message msg = new Message();
				msg.what = Msg_LoginSucc;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = Msg_LoginFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created anew on each successful check-code request and cancelled when the countdown reaches
	 * 0 or in onDestroy.
	 */
	private Timer timer;
	private static final int MSG_RefreshTime = 12;
	private static final int MSG_SMSTimeLimit = 13;

	private static final int MSG_GetCheckCodeSucc = 4;
	private static final int MSG_GetCheckCodeFail = 5;
	private static final int MSG_CheckCodeError = 6;

	private static final int MSG_GetScoreSucc = 3;

	private static final int MSG_NetworkError = 10;
	private static final int MSG_UnknownError = 11;

	//销毁前
	@Override
	protected void onDestroy() {
		// Cancelling stops the tick task from posting to handler after the activity is gone.
		super.onDestroy();

		if (timer != null) {
			timer.cancel();
		}
	}

	//数据统计相关
	@Override
	protected void onPause() {
		super.onPause();
		// StatService pause and resume are paired with the activity lifecycle for usage
		// statistics.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//移动数据统计分析
		StatService.onResume(this);
	}

	// 重写返回按钮事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按返回键重复事件不处理
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Only the first back press, not key repeats, shows the confirm dialog; the event is
			// still passed to super in every case.
			dialog();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button only closes the dialog; the negative one finishes the activity with the
	 * left2right exit animation. Exceptions while building or showing the dialog are printed, not
	 * thrown.
	 */
	protected void dialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确定要退出绑定手机吗？不绑定将无法获得更好的服务。")
					.setTitle("提示")
					.setPositiveButton("继续绑定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							})
					.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
									finish();
									overridePendingTransition(0,
											R.anim.left2right);
								}
							});
			builder.create().show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
