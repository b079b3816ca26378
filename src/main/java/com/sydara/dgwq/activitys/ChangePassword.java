/*
 * Lets a user change their account password. onCreate wires the views and buttons, and save()
 * checks the fields before starting a ChangePwdThread. That thread first re-checks the old
 * password through UserSystem, then submits the new one. It reports one of three message codes to
 * the handler, which shows a toast, clears isPosting and dismisses the progress dialog. The
 * isPosting flag and the progress dialog are shared between the UI thread and the worker thread.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;

public class ChangePassword extends Activity {
	private Bundle bundle;
	private Intent intent;
	private MyApp appState; 

	private ProgressDialog processDialog;
	
	private Button back;
	private Button search;
	private Button set;
	
	private EditText etLoginName;
	private EditText etPassword;
	
	private EditText etOldPassword;
	
	private Button btnSave;
	
	private ImageButton btnPasswordFlag;
	private ImageButton btnOldPasswordFlag;
	
	/**
	 * Values for Message.what that the worker thread sends to the handler; each one selects a
	 * toast, and only Msg_ChangeSucc also closes the screen.
	 */
	private final int Msg_ChangeFail=0;
	private final int Msg_ChangeSucc=1;
	private final int Msg_LoginFail=2;
	
	/**
	 * Set by the worker when it starts running and cleared by the handler once a result arrives;
	 * save() will not start another thread while it is true.
	 */
	private boolean isPosting =false;
    /**
     * The new password starts visible in plain text and the old password starts masked; the eye
     * buttons flip these flags.
     */
    private boolean isShowPassword=true;
    private boolean isShowOldPassword=false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //无title
		setContentView(R.layout.change_password);
		TraceSystem.addTrace(this,"");
		
		appState=((MyApp)getApplicationContext());
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");
		
		intent=getIntent();
		bundle = intent.getExtras();
		
		etLoginName=(EditText)findViewById(R.id.etLoginName);
        etPassword=(EditText)findViewById(R.id.etPassword);
        etOldPassword=(EditText)findViewById(R.id.etOldPassword);
        
        btnPasswordFlag=(ImageButton)findViewById(R.id.btnPasswordFlag);
        btnOldPasswordFlag=(ImageButton)findViewById(R.id.btnOldPasswordFlag);
        showPasswordFlag();
		showOldPasswordFlag();
		
		// The login name cannot be edited; it comes only from the app state below.
		etLoginName.setEnabled(false);
		etLoginName.setCursorVisible(false);
		etLoginName.setFocusable(false);
		etLoginName.setFocusableInTouchMode(false);
		
        int userPNo=appState.getPNo();
		// When getPNo() is not positive the field stays empty, so save() stops at its first check
		// and reports a missing login name.
		if(userPNo>0){
			etLoginName.setText(appState.getLoginName());
		}
		
		back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		
		search=(Button)findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Reuses the intent field, replacing the launching intent; the extras were already
				// copied into bundle in onCreate.
				intent = new Intent(ChangePassword.this,Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		
		set=(Button)findViewById(R.id.set);
		set.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				intent = new Intent(ChangePassword.this,Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		
		
		btnPasswordFlag.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				isShowPassword=!isShowPassword;
				// Focus moves to the field before its transformation changes, so the cursor
				// restore in showPasswordFlag applies to the field the user is editing.
				etPassword.requestFocus();
				showPasswordFlag();
			}
		});
		btnOldPasswordFlag.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				isShowOldPassword=!isShowOldPassword;
				etOldPassword.requestFocus();
				showOldPasswordFlag();
			}
		});
		
		btnSave=(Button)findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				save();
			}
		});
	    
	    etPassword.setOnKeyListener(new EditText.OnKeyListener(){  
			@Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                // 66 is KeyEvent.KEYCODE_ENTER and 1 is KeyEvent.ACTION_UP, so Enter submits once,
                // on release. Returning false lets the field still handle the key.
                if(keyCode == 66 && event.getAction() == 1) {  
                    save();  
                }
                return false;
            }
		});
	}
	
	//密码显示或隐藏
	private void showPasswordFlag(){  
        // Changing the transformation method can move the cursor, so its position is read first
        // and put back afterwards.
        int index=etPassword.getSelectionStart();  
        if(isShowPassword){  
        	btnPasswordFlag.setBackgroundResource(R.drawable.password_show);
        	etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());  
        }else{  
        	btnPasswordFlag.setBackgroundResource(R.drawable.password_hide);
        	etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());  
        }  
        etPassword.setSelection(index);  
    }  
	private void showOldPasswordFlag(){  
        int index=etOldPassword.getSelectionStart();  
        if(isShowOldPassword){  
        	btnOldPasswordFlag.setBackgroundResource(R.drawable.password_show);
        	etOldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());  
        }else{  
        	btnOldPasswordFlag.setBackgroundResource(R.drawable.password_hide);
        	etOldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());  
        }  
        etOldPassword.setSelection(index);  
    }  
    //提交密码修改
	private void save(){
		// All three values are trimmed, so leading or trailing spaces are neither counted nor
		// sent.
		String str_user=etLoginName.getText().toString().trim();	
		String str_oldpwd=etOldPassword.getText().toString().trim();
		String str_pwd=etPassword.getText().toString().trim();
		if(str_user.length()<1){
			etLoginName.requestFocus();
			Toast.makeText(this, "必须输入登录名", Toast.LENGTH_SHORT).show();
		}else if(str_oldpwd.length()<1){
			etOldPassword.requestFocus();
			Toast.makeText(this, "必须输入旧密码", Toast.LENGTH_SHORT).show();
		}else if(str_pwd.length()<1){
			etPassword.requestFocus();
			Toast.makeText(this, "必须输入新密码", Toast.LENGTH_SHORT).show();
		}else if(str_pwd.length()<6 || str_pwd.length()>20){
			etPassword.requestFocus();
			Toast.makeText(this, "新密码必须是6-20个英文字母或数字", Toast.LENGTH_SHORT).show();
		}else{
			if(isPosting){
				Toast.makeText(this, "正在提交中", Toast.LENGTH_SHORT).show();
			}else{
				// The dialog stays up until the handler gets one of the three result messages.
				processDialog.show();
				ChangePwdThread thread=new ChangePwdThread(str_user, str_oldpwd, str_pwd);
				thread.start();
			}
		}
	}
	
	/**
	 * The handler is created on the UI thread as the activity is built, so handleMessage runs
	 * there and may safely show toasts and finish the activity.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case Msg_ChangeFail:
					Toast.makeText(ChangePassword.this, "密码更改失败，请重试", Toast.LENGTH_SHORT).show();
				break;
				case Msg_ChangeSucc:
					Toast.makeText(ChangePassword.this, "密码更改成功", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(0, R.anim.left2right);
				break;
				case Msg_LoginFail:
					Toast.makeText(ChangePassword.this, "旧密码或用户名错误，请确定无误后才能改密码", Toast.LENGTH_SHORT).show();
				break;
			}
			// This runs for every message code, so both the dialog and the posting flag are reset
			// whatever the outcome.
			isPosting =false;
            processDialog.dismiss();
		}
	};
	
	private class ChangePwdThread extends Thread{
		private String userName;
		private String oldPassword;
		private String newPassword;
		public ChangePwdThread(String userName,String oldPassword,String newPassword){
			this.userName=userName;
			this.oldPassword=oldPassword;
			this.newPassword=newPassword;
		}
		public void run(){
			isPosting =true;
			// The old password is passed through PublicSystem.encrypt and then Base64-encoded. The
			// same encoded value is used for the login check and for the change call.
			String strOKPwd_old=PublicSystem.encodeBase64(PublicSystem.encrypt(oldPassword));
            UserSystem man=new UserSystem();
            // The new password is only encoded and submitted after CheckLogin succeeds with the
            // given user name, old password and the app's DeviceID. Otherwise Msg_LoginFail is
            // sent.
            if(!man.CheckLogin(userName, strOKPwd_old, false, appState.DeviceID).isSucc()){
            	handler.sendEmptyMessage(Msg_LoginFail);
            }else{
            	String strOKPwd_new=PublicSystem.encodeBase64(PublicSystem.encrypt(newPassword));
                // The boolean result of changeUserPassword picks between the success and failure
                // messages.
                boolean  succ=man.changeUserPassword(userName, strOKPwd_old, strOKPwd_new);
                if(succ){
                	handler.sendEmptyMessage(Msg_ChangeSucc);
                }else{
                	handler.sendEmptyMessage(Msg_ChangeFail);
                }
            }
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	 // Only the first Back press (repeat count 0) finishes the screen with the slide-out
	 // animation. The event is still passed to super afterwards.
	 if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
		 finish();
		 overridePendingTransition(0, R.anim.left2right);
	  }   
	 return super.onKeyDown(keyCode,event);
	}
	
	@Override
    protected void onResume(){
    	super.onResume();
        // Paired with StatService.onPause below, so the analytics library sees this screen's
        // resume and pause.
        StatService.onResume(this);
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        StatService.onPause(this);
    }

}
