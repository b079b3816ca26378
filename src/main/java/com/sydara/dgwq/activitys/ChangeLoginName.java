/*
 * Lets a logged-in user change their login name to a mobile number, confirmed by the current
 * password and an SMS check code. Two buttons, get-check-code and save, each validate input on the
 * UI thread and then run the network call on a worker thread. That thread reports back to the
 * shared handler with a message code. The handler shows a toast, drives the button countdown or
 * stores the new name, and then clears the posting flag and dismisses the progress dialog. A
 * 90-second window, kept both as a timestamp and as a per-second timer countdown, limits how often
 * a check code can be requested. On success the new name and the returned GUID are saved to the
 * app state and shared preferences, and the screen closes.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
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
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;

import java.util.Timer;
import java.util.TimerTask;

public class ChangeLoginName extends Activity
{

    private Button   back, search, set;
    private MyApp    appState;
    private Intent   intent;
    private Bundle   bundle;

    private EditText etLoginName;

    private EditText etPassword;

    private EditText etNewLoginName;

    private EditText etCheckCode;

    private Button   btnSave;

    private Button   btnGetCheckCode;

    private ProgressDialog processDialog;

    /**
     * Message codes posted by the worker threads and the timer and dispatched in the handler; each
     * value must stay distinct from the others.
     */
    private final int               MSG_GetCheckCodeSucc        = 4;

    private final int               MSG_GetCheckCodeFail        = 5;

    private final int               MSG_CheckCodeError          = 6;

    private final int               Msg_ChangeFail              = 0;

    private final int               Msg_ChangeSucc              = 1;

    private final int               Msg_ExistUser               = 2;

    private final int               Msg_LoginFail               = 8;

    private final int               Msg_LoginSucc               = 9;

    private final int               MSG_NetworkError            = 10;

    private final int               MSG_UnknownError            = 11;

    private final int               MSG_RefreshTime             = 12;

    private final int               MSG_TimeLimit               = 13;

    /**
     * Server error codes compared against ResultData.getErrorCode() in the check-code thread.
     */
    private final static int        ErrorCode_ErrorCheckCode    = 1;      //错误的验证码
    private final static int        ErrorCode_ExistUser         = 2;      //已经存在用户
    @SuppressWarnings("unused")
    private final static int        ErrorCode_ErrorUserName     = 3;      //用户名格式错误

    private final static int        ErrorCode_TimeLimit         = 4;      //获取验证码过于频繁

    /**
     * True from the moment the change thread starts until the handler processes its reply; save()
     * refuses a second submit while it is set.
     */
    private boolean                 isPosting                   = false;

    /**
     * Set on the UI thread before the check-code thread starts and cleared by that thread once the
     * server answers, so a second click during the request is refused.
     */
    private boolean isGetCheckCoding       = false;

    /**
     * Time in milliseconds of the last successful check-code request; 0 lets the first request
     * through at once.
     */
    private long    mLastGetCheckCodeTime  = 0;
    /**
     * Seconds left in the countdown shown on the check-code button; each timer tick lowers it by
     * one.
     */
    private long    mWaitTime              = 90;

    private UserSystem              manUser                     = new UserSystem();

    private Timer                   timer;

    private ImageButton btnPasswordFlag;
    private boolean                 isShowPassword              = false;

    /**
     * 创建接收界面消息
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            // Every case that breaks out of the switch, including default, falls through to the
            // reset of isPosting and the dialog below; only MSG_RefreshTime returns early, so
            // countdown ticks leave both untouched.
            switch (msg.what) {

                case Msg_ChangeFail:
                    Toast.makeText(ChangeLoginName.this, "用户名更改失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
                case Msg_ExistUser:
                    Toast.makeText(ChangeLoginName.this, "该用户名已经存在", Toast.LENGTH_SHORT).show();
                    break;
                case Msg_ChangeSucc:
                    Toast.makeText(ChangeLoginName.this, "用户名更改成功", Toast.LENGTH_SHORT).show();

                    // msg.obj carries result.getData() from the change thread, stored here as the
                    // login GUID; the new name is read from the field as it stands now, not from
                    // the copy given to the thread.
                    String loginGuid =  msg.obj.toString();
                    saveLoginName(etNewLoginName.getText().toString(),loginGuid);
                    finish();
                    overridePendingTransition(0, R.anim.left2right);

                    break;
                case MSG_GetCheckCodeSucc:
                    Toast.makeText(ChangeLoginName.this, "验证码已经用短信发给您了，请查收", Toast.LENGTH_SHORT).show();

                    mWaitTime = 90; // 等待90秒后才能再次获取
                    // A new Timer is created on each successful request; its first tick fires
                    // after 300 ms, then one per second, so the count reaches 0 after 90 ticks,
                    // roughly 89.3 seconds.
                    timer = new Timer();
                    // 每秒倒计时一次并刷新按钮文字
                    timer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            mWaitTime--;
                            handler.sendEmptyMessage(MSG_RefreshTime);
                        } // end of run
                    }, 300, 1000);

                    break;
                case MSG_CheckCodeError:
                    Toast.makeText(ChangeLoginName.this, "验证码错误，请重新输入，或再次获取验证码", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_TimeLimit:

                    Toast.makeText(ChangeLoginName.this, "不能频繁获取验证码，请在一分钟后再试", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_RefreshTime:
                    // While seconds remain, the button shows the count and stays disabled; at 0
                    // the timer is cancelled and the button text and click are restored.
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
                    return;
                case MSG_NetworkError:
                    Toast.makeText(ChangeLoginName.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_UnknownError:
                    Toast.makeText(ChangeLoginName.this, getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
                    break;
                default:
            }

            isPosting = false;
            processDialog.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏应用程序的标题栏，即当前activity的标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_loginname);

        TraceSystem.addTrace(this, "");

        appState = ((MyApp) getApplicationContext());

        processDialog = new ProgressDialog(this);
        processDialog.setMessage("正在处理中...");

        //处理INTENT的数据
        intent = this.getIntent();
        bundle = intent.getExtras();

        //EditText与ID对应
        etLoginName = (EditText) this.findViewById(R.id.etLoginName);
        etPassword = (EditText) this.findViewById(R.id.etPassword);
        etNewLoginName = (EditText) this.findViewById(R.id.etNewLoginName);
        etCheckCode = (EditText) this.findViewById(R.id.etCheckCode);

        btnPasswordFlag = (ImageButton) this.findViewById(R.id.btnPasswordFlag);
        showPasswordFlag();

        // The old login name is display-only; it is filled from the app state only when getPNo()
        // is above 0, otherwise it stays empty and save() compares the new name against an empty
        // string.
        etLoginName.setEnabled(false);
        etLoginName.setCursorVisible(false);
        etLoginName.setFocusable(false);
        etLoginName.setFocusableInTouchMode(false);

        int userPNo = appState.getPNo();

        // 已登录时显示当前登录名
        if (userPNo > 0) {

            String strLoginName = appState.getLoginName();
            etLoginName.setText(strLoginName);

        }

        // 返回上一界面
        back = (Button) this.findViewById(R.id.back); // 申明跳转按钮
        back.setOnClickListener(new View.OnClickListener() { // 为按钮绑定点击事件监听器

                    @Override
                    public void onClick(View v) {

                        finish();
                        overridePendingTransition(0, R.anim.left2right);
                    }

                });

        // 跳转到查询界面
        search = (Button) this.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        intent = new Intent(ChangeLoginName.this, Search.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.right2left, R.anim.hold);
                    }
                });

        // 跳转到设置界面
        set = (Button) this.findViewById(R.id.set);
        set.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        intent = new Intent(ChangeLoginName.this, Set.class);
                        startActivity(intent);

                        overridePendingTransition(R.anim.right2left, R.anim.hold);
                    }
                });

        btnPasswordFlag.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // requestFocus() comes before the redraw so that the selection read in
                // showPasswordFlag() belongs to the password field.
                isShowPassword = !isShowPassword;
                        etPassword.requestFocus();
                        showPasswordFlag();
            }
        });

        // 保存按钮
        btnSave = (Button) this.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                save();
            }
        });

        etCheckCode.setOnKeyListener(new View.OnKeyListener() {  

            public boolean onKey(View v, int keyCode, KeyEvent event) {  

                // Fires on key release only, so one Enter press triggers one save; returning false
                // leaves the event to normal handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {  
                   save();
                }  
                return false;  
            }  
        });  

        // 获取验证码按钮
        btnGetCheckCode = (Button) this.findViewById(R.id.btnGetCheckCode);
        btnGetCheckCode.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Checks run in order: not empty, a mobile number, no request in flight, then at
                // least 90 000 ms since the last successful request; only when all pass is the
                // flag set and the thread started.
                String str_user = etNewLoginName.getText().toString();
                if (str_user.length() < 1) {
                    etNewLoginName.requestFocus();
                    Toast.makeText(ChangeLoginName.this, "必须输入新登录名", Toast.LENGTH_SHORT).show();
                } else if (!PublicSystem.IsMobile(str_user)) {
                    etNewLoginName.requestFocus();
                    Toast.makeText(ChangeLoginName.this, "新登录名必须是手机号码", Toast.LENGTH_SHORT).show();
                } else if (isGetCheckCoding) {
                    Toast.makeText(ChangeLoginName.this, "正在获取验证码中...", Toast.LENGTH_SHORT).show();
                } else if (System.currentTimeMillis() - mLastGetCheckCodeTime < 90 * 1000) {
                    Toast.makeText(ChangeLoginName.this, "离上次获得验证码90秒后才能再获取", Toast.LENGTH_SHORT).show();
                } else {
                    isGetCheckCoding = true;
                    GetCheckCodeThread t = new GetCheckCodeThread(str_user);
                    t.start();
            }
            }
        });

    }

    /*
     * 显示密码标记
     */
    private void showPasswordFlag()
    {
        // The selection start is saved and restored so the cursor keeps its place when the
        // transformation method is swapped.
        int index = etPassword.getSelectionStart();
        if (isShowPassword)
        {
            btnPasswordFlag.setBackgroundResource(R.drawable.password_show);
            etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else
        {
            btnPasswordFlag.setBackgroundResource(R.drawable.password_hide);
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        etPassword.setSelection(index);
    }

    private void save()
    {
        // Validation stops at the first failed check and shows one toast; the dialog is shown
        // before the thread starts, and the thread sets isPosting itself.
        String str_user = etLoginName.getText().toString().trim();
        String str_newuser = etNewLoginName.getText().toString().trim();
        String str_pwd = etPassword.getText().toString().trim();
        String str_checkcode = etCheckCode.getText().toString().trim();

        if (str_newuser.length() < 1)
        {
            Toast.makeText(this, "必须输入新登录名", Toast.LENGTH_SHORT).show();
        } else if (str_pwd.length() < 1)
        {
            Toast.makeText(this, "必须输入登录密码", Toast.LENGTH_SHORT).show();
        } else if (str_checkcode.length() < 1)
        {
            Toast.makeText(this, "必须输入验证码", Toast.LENGTH_SHORT).show();
        } else if (!PublicSystem.IsMobile(str_newuser))
        {
            Toast.makeText(this, "新登录名必须是手机号码", Toast.LENGTH_SHORT).show();
        } else if (str_user.equals(str_newuser))
        {
            Toast.makeText(this, "新登录名必须与旧登录名不同", Toast.LENGTH_SHORT).show();
        } else if (isPosting)
        {
            Toast.makeText(this, "正在提交中", Toast.LENGTH_SHORT).show();
        } else
        {
            processDialog.show();

            ChangeLoginNameThread thread = new ChangeLoginNameThread(str_user, str_pwd, str_newuser, str_checkcode);
            thread.start();
        }
    }

    // 处理返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 确保是按下动作
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            finish();
            overridePendingTransition(0, R.anim.left2right);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    // 提交更改登录名的线程
    private class ChangeLoginNameThread extends Thread
    {
        /**
         * Values copied from the fields at submit time, so later edits do not change what is sent.
         */
        private String userName, password, newLoginName, checkCode;

        public ChangeLoginNameThread(String userName, String password, String newLoginName, String checkCode)
        {
            this.userName = userName;
            this.password = password;
            this.newLoginName = newLoginName;
            this.checkCode = checkCode;

        }

        @Override
        public void run()
        {
            isPosting = true;

            // 对密码进行加密上传
            String strOKPwd_old = PublicSystem.encodeBase64(PublicSystem.encrypt(password));
            ResultData result = manUser.changeUserName(userName, strOKPwd_old, newLoginName,
                    checkCode);
            // Both outcomes post a message, so the handler always clears isPosting and dismisses
            // the dialog; any failure is shown with the same generic toast.
            if (result.isSucc()) {
                Message msg = new Message();
                msg.what = Msg_ChangeSucc;
                msg.obj = result.getData();
                handler.sendMessage(msg);

            } else {
                handler.sendEmptyMessage(Msg_ChangeFail);
            }
        }
    }

    /*
     * 获取修改用户名验证码的线程
     */
    private class GetCheckCodeThread extends Thread {

        private String userName;

        public GetCheckCodeThread(String userName) {
            this.userName = userName;
        }

        @Override
        public void run() {

            // The request blocks this worker thread; the UI thread learns the outcome only through
            // the message sent below.
            ResultData result = manUser.getChangeUserNameCheckCode(userName);

            // The in-flight flag is cleared before the result is examined, so every outcome allows
            // another click.
            isGetCheckCoding = false;
            if (result.isSucc()) {
                // 更新上次获取时间
                mLastGetCheckCodeTime = System.currentTimeMillis();
                handler.sendEmptyMessage(MSG_GetCheckCodeSucc);
            } else if (result.getErrorCode() == ErrorCode_ExistUser) {
                handler.sendEmptyMessage(Msg_ExistUser);
            } else if (result.getErrorCode() == 999000) {
                handler.sendEmptyMessage(MSG_NetworkError);
            } else if (result.getErrorCode() == ErrorCode_TimeLimit) {
                handler.sendEmptyMessage(MSG_TimeLimit);
            } else {
                handler.sendEmptyMessage(MSG_UnknownError);
            }
        }
    }

    /*
     * 保存用户信息到SharedPre中
     */
    private void saveLoginName(String loginName,String loginGuid)
    {
        //设置APP属性
        appState.setLoginName(loginName);

        // 保存登录信息到SharedPre中
        SharedPreferences sharedata = getSharedPreferences("WorkerRight", 0);

        SharedPreferences.Editor sharedata_e = sharedata.edit();

        sharedata_e.putString("Login_User_Name", loginName);
        //保存GUID
        sharedata_e.putString("Login_GUID", loginGuid);
        // commit() writes synchronously before the handler calls finish().
        sharedata_e.commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports this screen's resume and pause to the statistics service; each onResume call is
        // matched by the onPause call below.
        StatService.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        StatService.onPause(this);
    }

}
