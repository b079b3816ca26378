/*
 * Login screen that signs a user in by name and password, by QQ, or starts a WeChat authorization
 * request. Each sign-in path runs the server call on a worker thread (LoginThread or
 * QQLoginThread), and the worker posts a LoginResult to handler on the UI thread. On success,
 * setLogin saves the session to the "WorkerRight" preferences, copies it into MyApp, sets push
 * alias and tags, returns RESULT_OK and finishes. onResume loads the registration score for the
 * remark text and closes the screen at once if MyApp already holds a logged-in PNo.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;

public class Login extends Activity {
	
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int RC_Reg = 1;
	private final int RC_GetPassword = 2;
	private final int RC_ChangePassword = 3;
	private EditText etLoginName;
	private EditText etPassword;
	private TextView remark;
	private TextView tvForget;
	private ImageButton btnPasswordFlag;
	private Button btnReg;
	private Button btnQQ;
	private Button btnWX;

	private Button btnLogin;
	private ProgressDialog processDialog;
	/**
	 * Handler message codes: a login success with arg1 set to 1 means the QQ path, any other arg1
	 * means the password path.
	 */
	private final int Msg_LoginFail = 0;
	private final int Msg_LoginSucc = 1;
	private final int MSG_GetScoreSucc = 2;
	/**
	 * Set true by LoginThread and cleared by handler after any message, so login() refuses to
	 * start a second password login while one is in flight.
	 */
	private boolean isPosting = false;
	private MyApp appState;
	/**
	 * Static, so one Tencent instance and the last QQ openid and nickname are shared by every
	 * Login instance and survive recreation.
	 */
	public static Tencent mTencent;
	private static String mOpenID = "";
	private static String mNickname = "";
	/**
	 * Public and static so it outlives this instance; set true only after a WeChat auth request is
	 * sent and reset in onCreate and onDestroy.
	 */
	public static boolean isWeixinLogining = false;
	private IWXAPI api = null;
	private SharedPreferences sharePre;
	private boolean isShowPassword = false;
	private UserSystem manUser = new UserSystem();
	private Intent intent;
	private Bundle bundle;
	/**
	 * Encrypted, Base64 password from the last successful password login; setLogin saves it as
	 * Login_User_Pwd, and it stays unchanged on the QQ path.
	 */
	private String mPassword = "";
	
	private ToolSystem toolSystem;
	private Button back;
	private Button search;
	private Button set;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.login);
		TraceSystem.addTrace(this, "");

		toolSystem = new ToolSystem();

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");
		
		
		// Kept in fields because setLogin adds isLogined to this same bundle and returns this same
		// intent as the activity result.
		intent = this.getIntent();
		bundle = intent.getExtras();
		
		// Cleared because an earlier instance may have left the static flag true.
		isWeixinLogining = false;
		
		sharePre = getSharedPreferences("WorkerRight", MODE_PRIVATE);
		
		appState = ((MyApp)getApplicationContext());

		etLoginName = (EditText)findViewById(R.id.etLoginName);
		etPassword = (EditText)findViewById(R.id.etPassword);
		
		remark = (TextView)findViewById(R.id.remark);
		btnPasswordFlag = (ImageButton)findViewById(R.id.btnPasswordFlag);
		// Applies the initial hidden-password state, since isShowPassword starts false.
		showPasswordFlag();		

		String userName = "";
		String password = "";
		if (bundle != null) {
			userName = bundle.getString("username");
			password = bundle.getString("password");
		}
		
		// A caller that passes both username and password extras gets an automatic login; if
		// either is missing or empty, only a saved name may be prefilled.
		if (userName != null && userName.length() > 0 
				&& password != null && password.length() > 0) {
			
			processDialog.show();
			LoginThread tLogin = new LoginThread(userName, password);
			tLogin.start();
			
			etLoginName.setText(userName);
		}
		else {
			// Saved names with these suffixes are not prefilled
			String loginName = sharePre.getString("Login_User_Name", "").trim();
			if (!loginName.endsWith("@reserved-a.example") 
					&& !loginName.endsWith("@reserved-b.example") ) {
				
				etLoginName.setText(sharePre.getString("Login_User_Name", ""));
			}
		}
		
		back = (Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Login.this.finish();
				// Called after finish so the closing screen slides out instead of using the
				// default transition.
				Login.this.overridePendingTransition(0,R.anim.left2right);
			}
		});

		search = (Button)findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, Search.class);
				Login.this.startActivity(intent);
				Login.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		set = (Button)findViewById(R.id.set);
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, Set.class);
				Login.this.startActivity(intent);
				Login.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		tvForget = (TextView)findViewById(R.id.tvForget);
		tvForget.setText(Html.fromHtml("<u>" + getString(R.string.login_button_forget) + "</u>"));
		tvForget.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getPassword();
			}
		});		
		

		btnPasswordFlag.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				isShowPassword = !isShowPassword;
				// Focus moves to the password field before the toggle so the cursor that
				// showPasswordFlag restores is visible there.
				etPassword.requestFocus();
				showPasswordFlag();
			}
		});
		
		
		btnReg = (Button)findViewById(R.id.btnReg);
		btnReg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				openRegister(1);
			}
		});
		
		
		btnQQ = (Button)findViewById(R.id.btnQQ);
		btnQQ.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The Tencent instance is created lazily on the first QQ tap and then reused.
				if (mTencent == null) {
					mTencent = Tencent.createInstance(APP_ID, Login.this.getApplicationContext());
				}
				
				if (mTencent != null) {
					processDialog.show();

					// Without a valid session, loginListener stores the openid and then asks for
					// user info; with a valid session it goes straight to user info and reuses the
					// static mOpenID from the earlier login.
					if (!mTencent.isSessionValid()) {
						mTencent.login(Login.this, "all", loginListener);
					}
					else {
						QQToken qqToken = mTencent.getQQToken();
						UserInfo info = new UserInfo(getApplicationContext(), qqToken);
						info.getUserInfo(getUserInfoListener);
					}
				}
			}
		});
		
		btnWX = (Button)findViewById(R.id.btnWX);
		btnWX.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Creates and registers the WeChat API only on the first tap; the checks below
				// then stop the request when WeChat is missing or too old.
				regWeixin();
				
				if (api != null) {
	            	if (!api.isWXAppInstalled()) {
	            		Toast.makeText(Login.this, "没有安装微信，请安装后再登录", Toast.LENGTH_SHORT).show();
	            	}
	            	else if (!api.isWXAppSupportAPI()) {
	            		Toast.makeText(Login.this, "微信版本太低，请更新微信后再登录", Toast.LENGTH_SHORT).show();
	            	}
	            	else {
	            		final SendAuth.Req req = new SendAuth.Req();
	            		req.scope = "snsapi_userinfo";
	            		req.state = "wechat_login_cf";
	            		api.sendReq(req);
	            		
	            		// This class never handles the auth response; only the flag records that a
	            		// request went out.
	            		isWeixinLogining = true;
	            	}
				}
			}
		});

		
		etPassword.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP makes one Enter press start one login instead of two,
				// and returning false still lets the field handle the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					login();
				}
				return false;
			}
		});
			
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}
	
	/**
	 * Swapping the transformation method can move the cursor, so the selection start is read first
	 * and restored afterwards.
	 */
	private void showPasswordFlag() {
		int index = etPassword.getSelectionStart();
		
		if (isShowPassword) {
			btnPasswordFlag.setBackgroundResource(R.drawable.password_show);
			etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		else {
			btnPasswordFlag.setBackgroundResource(R.drawable.password_hide);
			etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		etPassword.setSelection(index);
	}
	
	private void regWeixin() {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(this, null);
			api.registerApp("YOUR_WX_APP_ID");
		}
	}
	
	/**
	 * The login name is trimmed but the password is not, so a password made only of spaces still
	 * passes; validation failures move focus to the empty field and show a toast.
	 */
	private void login() {
		String str_user = etLoginName.getText().toString().trim();
		String str_pwd = etPassword.getText().toString();
		
		if (str_user.length() < 1) {
			etLoginName.requestFocus();
			Toast.makeText(Login.this, "必须输入登录名", Toast.LENGTH_SHORT).show();			
		}
		else if (str_pwd.length() < 1) {
			etPassword.requestFocus();
			Toast.makeText(Login.this, "必须输入密码", Toast.LENGTH_SHORT).show();
		}
		else if (isPosting) {
			Toast.makeText(Login.this, "正在登录中", Toast.LENGTH_SHORT).show();
		}
		else {
			Util.hideSoftInput(this);
			
			processDialog.show();
			LoginThread tLogin = new LoginThread(str_user, str_pwd);
			tLogin.start();
		}
	}
	
	/**
	 * Opens Register with the given type under RC_Reg, so a successful registration comes back to
	 * onActivityResult.
	 */
	private void openRegister(int type) {
		Intent intent = new Intent(Login.this, Register.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, RC_Reg);
        this.overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	
	/**
	 * Only RESULT_OK with the matching success flag acts: after registration it logs in with the
	 * returned name and password; after a reset or change it only prefills the name.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        if (requestCode == RC_Reg) {
	        switch (resultCode) {
	        case RESULT_OK:
	        	Bundle bunde = data.getExtras();
	        	boolean reg_ok = bunde.getBoolean("reg_ok", false);
	        	if (reg_ok) {
	        		String strUserName = bunde.getString("userName");
	        		String strPwd = bunde.getString("password");
	        		
	        		processDialog.show();
	    			LoginThread tLogin = new LoginThread(strUserName, strPwd);
	    			tLogin.start();
	    			
	        		etLoginName.setText(strUserName);	        		
	        	}
	            break;
	        }
        }
        else if (requestCode == RC_GetPassword) {
	        switch (resultCode) {
	        case RESULT_OK:
	        	Bundle bunde = data.getExtras();
	        	boolean reg_ok = bunde.getBoolean("getpassword_ok", false);
	        	if (reg_ok) {
	        		String strUserName = bunde.getString("userName");
	        		etLoginName.setText(strUserName);	        		
	        	}
	            break;
	        }        	
        }
        else if (requestCode == RC_ChangePassword) {
	        switch (resultCode) {
	        case RESULT_OK:
	        	Bundle bunde = data.getExtras();
	        	boolean reg_ok = bunde.getBoolean("changepwd_ok", false);
	        	if (reg_ok) {
	        		String strUserName = bunde.getString("userName");
	        		etLoginName.setText(strUserName);	        		
	        	}
	            break;
	        }        	
        }
	}
	
	/**
	 * Opens the password-reset screen with an empty bundle under RC_GetPassword.
	 */
	private void getPassword() {
		Intent intent = new Intent(Login.this, ChangePasswordByReset.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		this.startActivityForResult(intent, RC_GetPassword);
        this.overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	
	/**
	 * Runs the credential check off the UI thread; results reach the UI only through handler.
	 */
	private class LoginThread extends Thread {
		private String userName;
		private String password;
		
		public LoginThread(String userName, String password) {
			this.password = password;
			this.userName = userName;
		}

		@Override
		public void run() {
			isPosting = true;
			// The password is encrypted and Base64-encoded before it is sent, and this encoded
			// string is what is saved later, never the typed text.
			String strOKPwd = PublicSystem.encodeBase64(PublicSystem.encrypt(password));
			boolean bRemember = true;
			LoginResult result = manUser.CheckLogin(userName, strOKPwd, bRemember, appState.DeviceID);
			if (result.isSucc()) {
				mPassword = strOKPwd;
				
				Message msg = new Message();
				msg.what = Msg_LoginSucc;
				msg.obj = result;
				
				// Tokens are stored in MyApp before the message is posted, so they are already set
				// when handler calls setLogin.
				appState.setLawyer(result.isLawyer());
				
				appState.setAccessToken(result.getAccessToken());
				appState.setRefreshToken(result.getRefreshToken());
				appState.setTokenExpiresIn(result.getExpiresIn());
				appState.setLastGetTokenTime(System.currentTimeMillis());
				
				handler.sendMessage(msg);
			}
			else {
				Message msg = new Message();
				msg.what = Msg_LoginFail;
				msg.obj = result;
				
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Same flow as LoginThread but calls QQLogin and marks success with arg1 = 1 so handler can
	 * run the QQ-specific steps.
	 */
	private class QQLoginThread extends Thread {
		private String openID;
		private String nickname;
		private int appID;
		private String deviceID;
		
		public QQLoginThread(String openID, String nickname, int appID, String deviceID) {
			this.openID = openID;
			this.nickname = nickname;
			this.appID = appID;
			this.deviceID = deviceID;
		}

		@Override
		public void run() {
			LoginResult result = manUser.QQLogin(openID, nickname, appID, deviceID);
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
			}
			else {
				Message msg = new Message();
				msg.what = Msg_LoginFail;
				msg.obj = result;
				
				handler.sendMessage(msg);
			}
		}
	}
	
	
	/**
	 * After QQ authorization, saves the openid and then requests the user's profile, which
	 * continues in getUserInfoListener.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			String openid = values.optString("openid");
        	
        	mOpenID = openid;
        	
			QQToken qqToken = mTencent.getQQToken();
			UserInfo info = new UserInfo(getApplicationContext(), qqToken);
			info.getUserInfo(getUserInfoListener);			
		}
	};
	
	/**
	 * Filters out null or empty JSON responses before handing them to doComplete, which subclasses
	 * override; errors and cancels dismiss the progress dialog.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
            if (null == response) {
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                return;
            }
            
            doComplete((JSONObject)response);
		}
		
		protected void doComplete(JSONObject values) {
			
		}

		@Override
		public void onError(UiError arg0) {
			processDialog.dismiss();
		}

		@Override
		public void onCancel() {
			processDialog.dismiss();
		}		
	}	
	
    /**
     * Saves the nickname and starts QQLoginThread only when a non-blank openid is known; the app
     * ID argument is always 0 here.
     */
    IUiListener getUserInfoListener = new IUiListener() {
		
		@Override
		public void onError(UiError arg0) {
			processDialog.dismiss();
		}
		
		@Override
		public void onComplete(Object response) {
			JSONObject obj = (JSONObject)response;
			String nickname = obj.optString("nickname");
			
			mNickname = nickname;
			
			if (mOpenID.trim().length() < 1) {
				Toast.makeText(Login.this, "没有取得用户信息，不能登录", Toast.LENGTH_SHORT).show();
			}
			else {
				QQLoginThread t = new QQLoginThread(mOpenID, mNickname, 0, appState.DeviceID);
				t.start();
			}
		}
		
		@Override
		public void onCancel() {
			processDialog.dismiss();
		}
	};	
	
    /**
     * Saves the logged-in user to preferences and MyApp, registers push targeting, returns the
     * result to the caller, starts location updates and closes the screen.
     */
    private void setLogin(LoginResult result) {
    	MainTab.LoginChecked = true;
		
    	boolean bRemember = true;
		Date time = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strLoginTime = sdf.format(time);
		
		int userPNo = result.getPno();
		boolean isLawyer = result.isLawyer();
		String strLoginGuid = "";
		if (bRemember)
			strLoginGuid = result.getLoginGUID();
		
		SharedPreferences.Editor sharedata = this.getSharedPreferences("WorkerRight", MODE_PRIVATE).edit();
		if (bRemember) {
			sharedata.putInt("Login_User_PNo", userPNo);
			sharedata.putString("Login_User_Name", result.getUserName());			
			sharedata.putString("Login_User_Pwd", mPassword);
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
		
		// Lawyers get the tag "lawyer" and everyone else gets "all"; for example PNo 42 as a
		// lawyer sets alias "42" with tags {"lawyer"}.
		HashSet<String> tags = new HashSet<String>();
		if (isLawyer) {
			tags.add("lawyer");
		}		
		else {
			tags.add("all");		
		}
		
		JPushInterface.setAliasAndTags(getApplicationContext(), String.valueOf(userPNo), tags);		
		
		// The bundle exists only when the caller passed extras; otherwise the original intent goes
		// back without isLogined.
		if (bundle != null) {
			bundle.putBoolean("isLogined", true);
			intent.putExtras(bundle);
		}
		
		setResult(RESULT_OK, intent);
		
		Util.hideSoftInput(this);
		
		appState.setLocationOption();
		appState.mLocationClient.start();
		
		finish();
    }

    /**
     * Maps server error codes to messages: 999000 is a network error, 1 an unknown login name, 2 a
     * wrong password; any other code, such as 5, gives the generic message ending in "(code:5)".
     */
    private String getErrorMsg(int nErrorCode) {
    	String result;
    	
		if (nErrorCode == 999000) {
			result = getText(R.string.network_error).toString();
		}
		else if (nErrorCode == 1) {
			result = "登录失败，登录名不存在。如未注册过，请先注册";
		}
		else if (nErrorCode == 2) {
			result = "登录失败，密码错误";
		}
		else {
			result = "登录失败，请重新确认登录名和密码(code:" + nErrorCode + ")";
		}
		
		return result;
    }
	
	/**
	 * Created as a field, so it is bound to the UI thread's Looper; after every message, including
	 * the score update, it clears isPosting and dismisses the dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_LoginFail:
				LoginResult rd = (LoginResult)msg.obj;
				String errorMsg = getErrorMsg(rd.getErrorCode());					
				Toast.makeText(Login.this, errorMsg, Toast.LENGTH_LONG).show();
				break;
				
			case Msg_LoginSucc:
				LoginResult result = (LoginResult)msg.obj;

				setLogin(result);
				
				// For a QQ login that must bind a mobile number, BindMobile is started with the
				// openid, loginType 1 and the PNo, even though setLogin has already called finish.
				if (msg.arg1 == 1) {
					if (result.isMustBindMobile()){
						Intent i = new Intent(Login.this, BindMobile.class);
						Bundle b = new Bundle();
						b.putString("openid", mOpenID);
						b.putInt("loginType", 1);
						b.putInt("userPNo", result.getPno());
						i.putExtras(b);
						Login.this.startActivity(i);	
						Login.this.overridePendingTransition(R.anim.right2left, R.anim.hold);					

						Toast.makeText(Login.this, "绑定手机完成注册，以获得更好的服务", Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(Login.this, "QQ登录成功", Toast.LENGTH_SHORT).show();
					}					
				}
				else {
					Toast.makeText(Login.this, "登录成功", Toast.LENGTH_SHORT).show();
				}
				
				break;
				
			case MSG_GetScoreSucc:
				int nScore = appState.getRegisterScore();
				// Newlines in the remark string become line breaks for Html, and the score is
				// inserted in red into its format placeholder.
				remark.setText(Html.fromHtml(String.format(getText(R.string.login_remark).toString().replace("\n", "<br />"), "<font color='red'>" + nScore + "</font>")));
				remark.setVisibility(View.VISIBLE);
				break;
			}
			
			isPosting = false;
			processDialog.dismiss();
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		isWeixinLogining = false;
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Only the first back event is handled here, since repeats from a held key have a repeat
	    // count above zero; the event still goes on to super.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finish();
            this.overridePendingTransition(0,R.anim.left2right);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause(){
	    super.onPause();
	    StatService.onPause(this);
	}
	
	@Override
	protected void onResume(){
	    super.onResume();
	    // A cached score above zero is shown at once; zero or less starts GetScore to fetch it.
	    int nRegScore = appState.getRegisterScore();
	    if (nRegScore <= 0) {
	    	GetScore ts = new GetScore();
	    	ts.start();
	    }
	    else {
	    	handler.sendEmptyMessage(MSG_GetScoreSucc);
	    }
	    
	    StatService.onResume(this);
	    
	    // A positive PNo, as set by setLogin, means a user is already logged in, so the screen
	    // closes.
	    if (appState != null && appState.getPNo() > 0) {
	    	this.finish();
	    }
	}	
	
	/**
	 * Fetches all score values and caches them in MyApp in array order: ask, recommend download,
	 * register, call lawyer.
	 */
	private class GetScore extends Thread {
		public GetScore() {
		}
		
		@Override
		public void run() {
			int [] id = toolSystem.getAllScore();
			// Fewer than four entries store nothing and send no message, so the remark is not
			// updated.
			if (id.length > 3) {
				appState.setAskScore(id[0]);
				appState.setRecommendDownloadScore(id[1]);
				appState.setRegisterScore(id[2]);
				appState.setCallLawyerScore(id[3]);
				
				handler.sendEmptyMessage(MSG_GetScoreSucc);
			}
		}
	}	
}
