/*
 * Runs the registration screen, where a mobile-number login name, an SMS check code and a password
 * are collected and sent to the server. Check-code requests and the registration call run on their
 * own threads through UserSystem, and each posts a message code to handler, which does all UI work
 * on the main thread: toasts, the resend countdown and returning the new credentials to the
 * caller. Shared flags (isPosting, isGetCheckCoding), mLastGetCheckCodeTime and the countdown
 * state tie these paths together. On each resume a registration score is shown, fetched first when
 * the app does not yet hold a positive one.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;

import java.util.Timer;
import java.util.TimerTask;

public class Register extends Activity {

	/**
	 * Msg_* and MSG_* codes share the handler's what space and must stay distinct; together they
	 * cover 0x00 to 0x06 and 0x0a to 0x0d.
	 */
	private final int Msg_Fail = 0x00;
	private final int Msg_Succ = 0x01;
	private final int Msg_ExistUser = 0x02;
	
	/**
	 * Server error codes read from ResultData.getErrorCode() in the worker threads and mapped to
	 * handler messages there.
	 */
	private static final int ErrorCode_ErrorCheckCode = 1;
	private static final int ErrorCode_ExistUser = 2;
	private static final int ErrorCode_ErrorUserName = 3;
	private static final int ErrorCode_TimeLimit = 4;
	

	private static final int MSG_GetScoreSucc = 0x03;
	private static final int MSG_GetCheckCodeSucc = 0x04;
	private static final int MSG_GetCheckCodeFail = 0x05;
	private static final int MSG_CheckCodeError = 0x06;
	private static final int MSG_NetworkError = 0x0a;
	private static final int MSG_UnknownError = 0x0b;
	private static final int MSG_RefreshTime = 0x0c;
	private static final int MSG_TimeLimit = 0x0d;

	private boolean isPosting = false;
	private Bundle bundle;
	private Intent intent;
	private Button search;
	private Button set;
	private Button btnLogin, btnGetCheckCode;
	
	private EditText etLoginName, etPassword, etCheckCode;

	private ImageButton btnPasswordFlag;
	private ImageView imgAgreement;
	private TextView txtAgreement,remark;
	private Button back;
	private ProgressDialog processDialog;
	private SharedPreferences sharePre;

	private UserSystem manUser = new UserSystem();

	private MyApp appState;
	private boolean mLogined = false;
	/**
	 * Set on the UI thread before a check-code thread starts and cleared by that thread once the
	 * server answers, so only one request is in flight at a time.
	 */
	private boolean isGetCheckCoding = false;
	/**
	 * Updated only when a check code is sent successfully, so a failed request does not start the
	 * 90 second lock.
	 */
	private long mLastGetCheckCodeTime = 0;
	/**
	 * Seconds left in the resend countdown; the timer thread decrements it and handler reads it on
	 * each MSG_RefreshTime.
	 */
	private long mWaitTime = 90;
	private ToolSystem toolSystem;
	private Timer timer;

	private boolean AgreementFlag = true;
	private boolean isShowPassword = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		TraceSystem.addTrace(this, "");
		sharePre = this.getSharedPreferences("WorkerRight",
				Context.MODE_PRIVATE);
		toolSystem = new ToolSystem();
		intent = getIntent();
		bundle = intent.getExtras();
		processDialog = new ProgressDialog(this);
		// Shown only by register() and dismissed by handler when a result message arrives.
		processDialog.setMessage("正在处理中...");

		
		appState = ((MyApp) getApplicationContext());

		etLoginName = (EditText) findViewById(R.id.etLoginName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etCheckCode = (EditText) findViewById(R.id.etCheckCode);

		remark = (TextView) findViewById(R.id.remark);

		
		imgAgreement =(ImageView) findViewById(R.id.imgAgreement);
		txtAgreement =(TextView) findViewById(R.id.txtAgreement);
		
		btnPasswordFlag =(ImageButton) findViewById(R.id.btnPasswordFlag);
		// isShowPassword starts true, so the password is shown as plain text until the eye button
		// is pressed.
		showPasswordFlag();
		refreshAgreementImage();

		// Puts the app name into the agreement text, then wraps each 《...》 span in a font tag, so
		// "《X》" becomes "<font color=\"#991313\">《X》</font>" and Html.fromHtml draws the title in
		// red.
		String agreement = String.format(getText(R.string.agreement).toString(), getText(R.string.app_name).toString());
		agreement = agreement.replace("《", "<font color=\"#991313\">《").replace("》", "》</font>");
		txtAgreement.setText(Html.fromHtml(agreement));

		String loginName = "";
		// A login name passed in by the caller wins; otherwise the device's own number is tried,
		// which may be empty.
		if (bundle != null)
			loginName = bundle.getString("loginName");
		if (loginName != null && loginName.length() > 0)
			etLoginName.setText(loginName);
		else
			etLoginName.setText(getMobileNum());

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Register.this.finish();
				Register.this.overridePendingTransition(0, R.anim.left2right);
			}
		});
		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
	            intent = new Intent(Register.this,Search.class);
	            startActivity(intent);
	            overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
	            intent = new Intent(Register.this,Set.class);
	            startActivity(intent);
	            overridePendingTransition(R.anim.right2left, R.anim.hold);				
			}
		});


		imgAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AgreementFlag = !AgreementFlag;
				refreshAgreementImage();
			}
		});

		txtAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(Register.this,Agreement.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		btnPasswordFlag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isShowPassword = !isShowPassword;
				etPassword.requestFocus();
				showPasswordFlag();
			}
		});
		
		etPassword.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Fires on key up only, so one Enter press submits once; returning false lets the
				// key event continue to normal handling.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)&& (event.getAction() ==   KeyEvent.ACTION_UP))
				{
             		register();
                   
                }
				return false;
			}
		});

		
		btnGetCheckCode = (Button) findViewById(R.id.btnGetCheckCode);
		btnGetCheckCode.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String str_user = etLoginName.getText().toString();
				// Checks run in order and stop at the first failure, focusing the field at fault.
				if (str_user.length() < 1) {
					etLoginName.requestFocus();
					Toast.makeText(Register.this, "必须输入登录名", Toast.LENGTH_SHORT).show();
				} else if (!PublicSystem.IsMobile(str_user)) {
					etLoginName.requestFocus();
					Toast.makeText(Register.this, "登录名必须是手机号码", Toast.LENGTH_SHORT).show();
				} else if(isGetCheckCoding){
					Toast.makeText(Register.this,"正在获取验证码中...", Toast.LENGTH_SHORT).show();
				} else {
					// The lock is counted from the last successful send: a click 60 s later gives
					// 60000 < 90000 and is refused, and one at 91 s goes through.
					if (System.currentTimeMillis() - mLastGetCheckCodeTime < 90 * 1000) {
						Toast.makeText(Register.this, "离上次获得验证码90秒后才能再获取", Toast.LENGTH_SHORT).show();
						return;
					}

					isGetCheckCoding = true;
					GetCheckCodeThread td = new GetCheckCodeThread(str_user);
					td.start();
				}
			}
		});
		
		
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				register();

			}
		});

	}
	
	/**
	 * Switching the transformation method can move the cursor, so the selection index is saved
	 * first and restored afterwards.
	 */
	private void showPasswordFlag(){
		int index = etPassword.getSelectionStart();
		if(isShowPassword){
			btnPasswordFlag.setBackgroundResource(R.drawable.password_show);
			etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else{
			btnPasswordFlag.setBackgroundResource(R.drawable.password_hide);
			etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		etPassword.setSelection(index);
				
	}

	private void refreshAgreementImage() {
		if (AgreementFlag)
			imgAgreement.setBackgroundResource(R.drawable.check_selected);
		else
			imgAgreement.setBackgroundResource(R.drawable.check_normal);
	}

	private void register() {
		// All three inputs are trimmed, so the 6-20 length rule below applies to the password
		// without outer spaces.
		String str_user = etLoginName.getText().toString().trim();
		String str_pwd = etPassword.getText().toString().trim();
		String str_checkcode = etCheckCode.getText().toString().trim();

		if (str_user.length() < 1) {
			etLoginName.requestFocus();
			Toast.makeText(Register.this, "必须输入登录名", Toast.LENGTH_SHORT).show();
		} else if(str_checkcode.length() < 1){
			etCheckCode.requestFocus();
			Toast.makeText(Register.this, "必须输入验证码", Toast.LENGTH_SHORT).show();
		} else if (str_pwd.length() < 1) {
			etPassword.requestFocus();
			Toast.makeText(Register.this, "必须输入密码", Toast.LENGTH_SHORT).show();
		} else if (!PublicSystem.IsMobile(str_user)) {
			etLoginName.requestFocus();
			Toast.makeText(Register.this, "登录名必须是手机号码", Toast.LENGTH_SHORT).show();
		} else if (str_pwd.length() < 6 || str_pwd.length() > 20) {
			etPassword.requestFocus();
			Toast.makeText(Register.this, "密码必须是6-20个英文字母或数字", Toast.LENGTH_SHORT).show();
		} else if(!AgreementFlag){
			Toast.makeText(Register.this, "必须同意服务协议才能注册", Toast.LENGTH_SHORT).show();
		}else if (isPosting) {
			Toast.makeText(Register.this, "正在注册中", Toast.LENGTH_SHORT).show();
		}else{ 
			processDialog.show();
			RegThread rt = new RegThread(str_user, str_pwd,str_checkcode);
			rt.start();
		}
	}

	private class RegThread extends Thread {
		private String password;
		private String userName;
		private String checkCode;

		public RegThread(String userName, String password,String checkCode) {
			this.password = password;
			this.userName = userName;
			this.checkCode = checkCode;
		}

		public void run() {
			// Set inside the worker thread; handler clears it again when any result message other
			// than the three in its closing exclusion list arrives.
			isPosting = true;

			Message msg;
			// The password is encrypted and Base64-encoded before sending, while the plain
			// password goes back to the caller on success.
			String strOKPwd = PublicSystem.encodeBase64(PublicSystem
					.encrypt(password));
			String androidId = Settings.Secure.getString(
					Register.this.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// Area id comes from the "WorkerRight" preferences, with 0 when none was saved.
			int areaId = sharePre.getInt("AREA_ID", 0);
			ResultData result = manUser.RegisterUser(userName, strOKPwd,
					androidId, areaId,checkCode);
			if (result.isSucc()) {
				msg = new Message();
				msg.what = Msg_Succ;
				// Carries the plain user name and password so handler can put them in the result
				// intent.
				msg.obj = new String[] { userName, password };
				handler.sendMessage(msg);
			} else {
				int errorCode = result.getErrorCode();
				if (errorCode == ErrorCode_ExistUser)
					handler.sendEmptyMessage(Msg_ExistUser);
				else if (errorCode  == ErrorCode_ErrorCheckCode){
					handler.sendEmptyMessage(MSG_CheckCodeError);
				}else if(errorCode == ErrorCode_TimeLimit){
					handler.sendEmptyMessage(MSG_TimeLimit);
				}else if (errorCode == 999000) {
					handler.sendEmptyMessage(MSG_NetworkError);

				} else {
					handler.sendEmptyMessage(MSG_UnknownError);

				}
			}

		}
	};

	private class GetCheckCodeThread extends Thread {
		private String userName;

		public GetCheckCodeThread(String userName) {
			this.userName = userName;
		}

		public void run() {
			ResultData result = manUser.getRegCheckCode(userName);
			// Cleared before the result is examined, so the button accepts a new request whether
			// this one failed or succeeded.
			isGetCheckCoding = false;
			if (result.isSucc()) {
				mLastGetCheckCodeTime = System.currentTimeMillis();
				handler.sendEmptyMessage(MSG_GetCheckCodeSucc);
			} else {
				if (result.getErrorCode() == ErrorCode_ExistUser) {
					handler.sendEmptyMessage(Msg_ExistUser);
				} else if (result.getErrorCode() == 999000) {
					handler.sendEmptyMessage(MSG_NetworkError);
				} else if (result.getErrorCode() == 4) {
					handler.sendEmptyMessage(MSG_TimeLimit);
				} else {
					handler.sendEmptyMessage(MSG_UnknownError);
				}

			}

		}
	};

	private class GetScore extends Thread {
		public GetScore() {

		}

		public void run() {

			// Expects at least four scores in the order ask, recommend download, register, call
			// lawyer; with fewer nothing is stored or posted and the remark keeps its layout
			// state.
			int[] s = toolSystem.getAllScore();
			if (s.length > 3) {
				appState.setAskScore(s[0]);
				appState.setRecommendDownloadScore(s[1]);
				appState.setRegisterScore(s[2]);
				appState.setCallLawyerScore(s[3]);
				handler.sendEmptyMessage(MSG_GetScoreSucc);
			}

		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_Fail:
				Toast.makeText(Register.this, "注册失败，请重试。",
						Toast.LENGTH_SHORT).show();
				break;
			case Msg_Succ:
				Toast.makeText(Register.this, "注册成功", Toast.LENGTH_SHORT)
						.show();
				// Reuses the incoming extras bundle when there was one, so the caller's own extras
				// come back alongside reg_ok, userName and password.
				String[] res_msg = (String[]) msg.obj;
				if (bundle == null)
					bundle = new Bundle();
				bundle.putBoolean("reg_ok", true);
				bundle.putString("userName", res_msg[0]);
				bundle.putString("password", res_msg[1]);
				intent.putExtras(bundle);
				Register.this.setResult(RESULT_OK, intent);
				finish();
				Register.this.overridePendingTransition(0, R.anim.left2right);
				break;
			case Msg_ExistUser:
				Toast.makeText(Register.this, "该用户名已经存在，请用别的名称",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_CheckCodeError:
				Toast.makeText(Register.this, "验证码错误，请重新输入，或再次获取验证码",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_TimeLimit:
				Toast.makeText(Register.this, "不能频繁获取验证码，请在一分钟后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_GetCheckCodeSucc:
				Toast.makeText(Register.this, "验证码已经用短信发给您了，请查收",
						Toast.LENGTH_SHORT).show();
				// Countdown trace: the first tick after 300 ms takes mWaitTime from 90 to 89 and
				// the button shows 89 and disables; after 90 ticks it reaches 0, the timer is
				// cancelled and the button is restored, about 90.3 s in all.
				mWaitTime = 90;
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						mWaitTime--;
						handler.sendEmptyMessage(MSG_RefreshTime);
					}
				}, 300, 1000);
				break;
			case MSG_RefreshTime:
				if (mWaitTime > 0) {
					btnGetCheckCode.setText(mWaitTime + "秒后再获取");
					btnGetCheckCode.setEnabled(false);
				} else {
					if (timer != null) {
						timer.cancel();
					}
					btnGetCheckCode.setText(getText(R.string.register_get_checkcode));
					btnGetCheckCode.setEnabled(true);
				}
				break;
			case MSG_GetScoreSucc:
				int nRegScore = appState.getRegisterScore();
				// Newlines in the remark template become <br /> so Html.fromHtml keeps the line
				// breaks, and the score is inserted in red.
				remark.setText(Html.fromHtml(String.format(getText(R.string.register_remark)
						.toString().replace("\n", "<br />"),
						"<font color='red'>" + nRegScore + "</font>")));
				remark.setVisibility(View.VISIBLE);
				break;
			case MSG_NetworkError:
				Toast.makeText(Register.this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_UnknownError:
				Toast.makeText(Register.this, getString(R.string.msg_unknown_error),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Countdown ticks, the score refresh and the check-code success leave isPosting and
			// the dialog as they are; other messages clear isPosting and dismiss the dialog.
			if (msg.what != MSG_RefreshTime && msg.what != MSG_GetScoreSucc
					&& msg.what != MSG_GetCheckCodeSucc) {
				isPosting = false;
				processDialog.dismiss();
			}
		}
	};
	

	/**
	 * Reads the SIM's line number and drops "+86", so a "+86" number with 11 following digits
	 * becomes those 11 digits; only a value PublicSystem.IsMobile accepts is returned, else an
	 * empty string.
	 */
	private String getMobileNum() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null number or a refused permission throws here and falls through to the empty result.
		try {
			String line1Number = tm.getLine1Number();
			if (line1Number.startsWith("+86"))
				line1Number = line1Number.replace("+86", "");

			if (PublicSystem.IsMobile(line1Number))
				return line1Number;
			else
				return "";

		} catch (Exception e) {
		}

		return "";

	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the countdown so no more ticks are posted to handler after the screen is gone.
		if(timer!=null){
			timer.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press finishes with the slide-out animation; repeats from a held key are
		// ignored, and super still gets the event afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			Register.this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume: a score of 0 or less means none is known yet, so it is fetched in
		// the background; otherwise the remark is filled at once through the same handler path.
		int nRegScore = appState.getRegisterScore();
		if (nRegScore <= 0) {
			GetScore ts = new GetScore();
			ts.start();
		} else {
			handler.sendEmptyMessage(MSG_GetScoreSucc);
		}

		StatService.onResume(this);
	}

}
