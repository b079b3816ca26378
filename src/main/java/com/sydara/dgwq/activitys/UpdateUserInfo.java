/*
 * Lets the signed-in user view and edit contact details, loading and saving them on worker threads
 * that report back through a main-thread Handler. onCreate checks the app's PNo; if positive it
 * shows the progress dialog and starts GetInfoThread, whose Msg_LoadDataSucc fills the fields.
 * save validates input and starts UpdateThread; on success the handler returns the real name
 * through setResult and finishes. The isPosting flag, set by UpdateThread and cleared by the
 * handler, blocks a second submit, and the handler dismisses the shared dialog after every
 * message. The bind-mobile row opens BindMobile for a result, and RESULT_OK reloads the data.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;

public class UpdateUserInfo extends Activity {

	private EditText etLoginName, etRealName, etMobile, etEmail, etPhone,
			etQQ, etAddress;
	private LinearLayout llAll, llBindMobile;
	private Button btnSave, back;
	private Intent intent;
	private Bundle bundle;
	private ProgressDialog processDialog;
	private MyApp appState;
	private ImageView ivLine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_userinfo);
		TraceSystem.addTrace(this, "");
		appState = ((MyApp) getApplicationContext());
		// One dialog serves both loading and saving; handleMessage dismisses it whatever the
		// message.
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");
		intent = getIntent();
		bundle = intent.getExtras();

		llAll = (LinearLayout) findViewById(R.id.llAll);

		etLoginName = (EditText) findViewById(R.id.etLoginName);
		etRealName = (EditText) findViewById(R.id.etRealName);
		etMobile = (EditText) findViewById(R.id.etMobile);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etQQ = (EditText) findViewById(R.id.etQQ);
		etAddress = (EditText) findViewById(R.id.etAddress);
		ivLine = (ImageView) findViewById(R.id.ivLine);
		llBindMobile = (LinearLayout) findViewById(R.id.llBindMobile);
		// The login name is shown read-only: disabled, with no cursor and no focus by touch or
		// key.
		etLoginName.setEnabled(false);
		etLoginName.setCursorVisible(false);
		etLoginName.setFocusable(false);
		etLoginName.setFocusableInTouchMode(false);

		int userPNo = appState.getPNo();
		// A PNo of 0 or less counts as not signed in, so the screen closes at once without
		// loading.
		if (userPNo > 0) {
			processDialog.show();

			GetInfoThread t = new GetInfoThread(userPNo);
			t.start();
			// Shows the app's cached login name right away; Msg_LoadDataSucc later replaces it
			// with the name the server returns.
			viewUserName(appState.getLoginName());
		} else {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		llBindMobile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UpdateUserInfo.this, BindMobile.class);
				Bundle b = new Bundle();
				b.putInt("userPNo", appState.getPNo());
				i.putExtras(b);
				// The result arrives in onActivityResult under the same RC_BindMobile code.
				startActivityForResult(i, RC_BindMobile);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		etAddress.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// ENTER delivers both a down and an up event; checking ACTION_UP saves once per
				// press. Returning false still lets the field handle the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					save();
				}
				return false;
			}
		});

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UpdateUserInfo.this.finish();
				UpdateUserInfo.this
						.overridePendingTransition(0, R.anim.left2right);
			}
		});

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String strRealName = etRealName.getText().toString().trim();
		String strMobile = etMobile.getText().toString().trim();
		String strEmail = etEmail.getText().toString().trim();
		String strPhone = etPhone.getText().toString().trim();
		String strQQ = etQQ.getText().toString().trim();
		String strAddress = etAddress.getText().toString().trim();
		// The checks run in order and stop at the first failure. For example, a name of only
		// spaces trims to length 0 and is rejected. Mobile and email may be empty, and are checked
		// only when filled.
		if (strRealName.length() < 1) {
			Toast.makeText(UpdateUserInfo.this, "必须输入姓名",
					Toast.LENGTH_SHORT).show();
		} else if (strMobile.length() > 0 && !PublicSystem.IsMobile(strMobile)) {
			Toast.makeText(UpdateUserInfo.this, "手机号码不合法，请重新输入",
					Toast.LENGTH_SHORT).show();
		} else if (strEmail.length() > 0 && !PublicSystem.IsEmail(strEmail)) {
			Toast.makeText(UpdateUserInfo.this, "邮箱地址不合法，请重新输入",
					Toast.LENGTH_SHORT).show();
		} else if (isPosting) {
			Toast.makeText(this, "正在提交中", Toast.LENGTH_SHORT).show();
		} else {
			int userPNo = appState.getPNo();
			processDialog.show();
			UpdateThread thread = new UpdateThread(userPNo, strRealName,
					strMobile, strEmail, strPhone, strQQ, strAddress);
			thread.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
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

	/**
	 * 显示登录名，和设置是否显示绑定手机按钮
	 * 
	 * @param userName
	 */
	private void viewUserName(String userName) {
		etLoginName.setText(userName);
		// The divider ivLine and the bind-mobile row are shown or hidden together, following the
		// app-wide flag.
		if (appState.isMustBindMobile()) {
			ivLine.setVisibility(View.VISIBLE);
			llBindMobile.setVisibility(View.VISIBLE);
		} else {
			ivLine.setVisibility(View.GONE);
			llBindMobile.setVisibility(View.GONE);
		}
	}

	/**
	 * Message codes the worker threads send; handleMessage switches on them, so the values must
	 * stay distinct.
	 */
	private final int Msg_ChangeFail = 0, Msg_ChangeSucc = 1,
			Msg_LoadDataFail = 2, Msg_LoadDataSucc = 3;

	private final int RC_BindMobile = 1;
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread and may touch views that the worker threads cannot.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Msg_ChangeFail:
				isPosting = false;
				Toast.makeText(UpdateUserInfo.this, "用户信息更改失败，请重试。",
						Toast.LENGTH_SHORT).show();
				break;
			case Msg_ChangeSucc:
				Toast.makeText(UpdateUserInfo.this, "用户信息更改成功",
						Toast.LENGTH_SHORT).show();
				isPosting = false;
				Intent t = new Intent();
				Bundle b = new Bundle();
				// Hands the untrimmed name field back to the caller under "realname".
				b.putString("realname", etRealName.getText().toString());
				t.putExtras(b);
				setResult(RESULT_OK, t);
				finish();
				overridePendingTransition(0, R.anim.left2right);
				break;
			case Msg_LoadDataFail:
				Toast.makeText(UpdateUserInfo.this, "用户信息加载失败，请再重新打开。",
						Toast.LENGTH_SHORT).show();
				break;
			case Msg_LoadDataSucc:
				// GetInfoThread puts data.getData() into msg.obj, so this cast expects that
				// payload to be a UserInfo.
				UserInfo data = (UserInfo) msg.obj;
				etRealName.setText(data.getRealName());
				etMobile.setText(data.getMobile());
				etEmail.setText(data.getEmail());
				etPhone.setText(data.getPhone());
				etQQ.setText(data.getQq());
				etAddress.setText(data.getAddress());
				llAll.setVisibility(View.VISIBLE);
				// Stores the flag before viewUserName reads it back from appState.
				appState.setMustBindMobile(data.isMustBindMobile());
				viewUserName(data.getUserName());
				break;
			default:
				break;
			}
			processDialog.dismiss();
		};
	};
	private boolean isPosting = false;

	private class UpdateThread extends Thread {
		private String realName, mobile, email, phone, qq, address;
		private int userPNo;

		public UpdateThread(int userPno, String realName, String mobile,
				String email, String phone, String qq, String address) {
			super();
			this.userPNo = userPno;
			this.realName = realName;
			this.mobile = mobile;
			this.email = email;
			this.phone = phone;
			this.qq = qq;
			this.address = address;
		}

		@Override
		public void run() {
			// Marks a save as in progress; the handler clears it on both success and failure.
			isPosting = true;
			UserSystem man = new UserSystem();
			ResultData data = man.updateUserContact(userPNo, realName, mobile,
					email, phone, qq, address);
			boolean succ = data.isSucc();
			// Success needs both isSucc and a Boolean true payload; a successful call carrying
			// false is reported as a failure.
			if (succ && ((Boolean) data.getData())) {
				handler.sendEmptyMessage(Msg_ChangeSucc);
			} else {
				handler.sendEmptyMessage(Msg_ChangeFail);
			}
		}
	}

	private class GetInfoThread extends Thread {
		private int userPNo;

		public GetInfoThread(int userPno) {
			this.userPNo = userPno;
		}

		@Override
		public void run() {
			UserSystem man = new UserSystem();
			ResultData data = man.getUserContactInfo(userPNo);
			boolean succ = data.isSucc();
			if (succ) {
				Message msg = new Message();
				msg.what = Msg_LoadDataSucc;
				msg.obj = data.getData();
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(Msg_LoadDataFail);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only RESULT_OK from BindMobile triggers a reload; other result codes and request codes
		// are ignored.
		case RC_BindMobile:
			switch (resultCode) {
			case RESULT_OK:
				processDialog.show();
				// Reloading refreshes the mustBindMobile flag from the server, so the bind row can
				// disappear once a number is bound.
				viewUserName(appState.getLoginName());
				GetInfoThread t = new GetInfoThread(appState.getPNo());
				t.start();
				break;
			}
			break;
		}
	}
}
