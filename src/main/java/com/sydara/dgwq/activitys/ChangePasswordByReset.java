/*
 * Lets a user who forgot their password set a new one by requesting a numeric check code for a
 * login name and then submitting that code with the new password. Taps run on the UI thread, where
 * the input is checked before GetCheckCodeThread or ResetPwdThread is started to make the network
 * calls through a shared UserSystem instance. Both threads report back only by posting message
 * codes to the shared handler, which shows toasts, runs the 90-second resend countdown and, on
 * success, finishes with RESULT_OK. The flags isGetCheckCoding and isPosting, together with the
 * last check-code time, hold back repeated requests. The starting intent must carry an extras
 * bundle.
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
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 重置密码
 */
public class ChangePasswordByReset extends Activity {

    /**
     * All MSG_ and Msg_ codes go to the same handler, so their values (0, 1, 2, 4, 5, 6, 10 to 13)
     * must stay distinct.
     */
    private static final int MSG_NetworkError = 10;
    private static final int MSG_UnknownError = 11;
    // 各个过程的返回码
    private static final int MSG_GetCheckCodeSucc = 4;
    private static final int MSG_GetCheckCodeFail = 5;
    private static final int MSG_CheckCodeError = 6;
    private static final int MSG_RefreshTime = 12;
    private static final int MSG_TimeLimit = 13;
    // 提交错误编号
    private static final int ErrorCode_ErrorCheckCode = 1;
    private static final int ErrorCode_ExistUser = 2;
    private static final int ErrorCode_ErrorUserName = 3;
    private static final int ErrorCode_TimeLimit = 4;
    /**
     * These are instance finals with constant initializers, so they still count as constant
     * expressions and can serve as switch case labels in the handler.
     */
    private final int Msg_ChangeFail = 0;
    private final int Msg_ChangeSucc = 1;
    private final int Msg_NotExistUser = 2;
    // 手机号输入
    private EditText etLoginName;
    // 密码
    private EditText etPassword;
    // 验证码
    private EditText etCheckCode;
    // 显示或隐藏密码按钮
    private ImageButton btnPasswordFlag;
    // 保存按钮
    private Button btnSave;
    // 返回按钮
    private Button back;
    // 获取验证码按钮
    private Button btnGetCheckCode;
    /**
     * save() shows this before a reset thread starts, and only the handler dismisses it, once a
     * reset result arrives.
     */
    private ProgressDialog processDialog;
    /**
     * ResetPwdThread sets this when it begins running and the handler clears it after the result;
     * while it is true, save() refuses another submission.
     */
    private boolean isPosting = false;
    // 要重置的用户PNo
    private int ResetPNo = 0;
    private Timer timer;
    /**
     * This is set on the UI thread before GetCheckCodeThread starts and cleared by that thread as
     * soon as the server answers, whatever the outcome.
     */
    private boolean isGetCheckCoding = false; // 是否正在获取验证码中
    /**
     * Holds the epoch milliseconds of the last successful check-code request; its starting value
     * of 0 lets the first request pass the 90-second gate.
     */
    private long mLastGetCheckCodeTime = 0; // 上次获取验证码时间

    /**
     * Seconds left in the resend countdown; the timer thread decrements it and the handler reads
     * it to label the button.
     */
    private long mWaitTime = 90;
    private MyApp appState;
    private UserSystem manUser = new UserSystem();
    // 用于区分为手机用户，还是企业邮箱用户
    private boolean isMobile = true;
    // 密码是否显示
    private boolean isShowPassword = true;
    private Intent intent;
    private Bundle bundle;
    private SharedPreferences sharePre;

    // === 页面初始化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_password_reset);
        // After setup the contentView, we record the activity information in
        // the system
        TraceSystem.addTrace(this, "");
        sharePre = getSharedPreferences("WorkerRight", 0);
        appState = ((MyApp) getApplicationContext());
        processDialog = new ProgressDialog(this);
        processDialog.setMessage("正在处理中...");
        intent = getIntent();
        bundle = intent.getExtras();
        // getExtras() must return a bundle, because getInt is called on it directly; a missing
        // "PNo" leaves 0.
        ResetPNo = bundle.getInt("PNo", 0);

        etLoginName = (EditText) findViewById(R.id.etLoginName);
        etCheckCode = (EditText) findViewById(R.id.etCheckCode);
        etPassword = (EditText) findViewById(R.id.etPassword);

        btnPasswordFlag = (ImageButton) findViewById(R.id.btnPasswordFlag);
        // Applies the starting state, isShowPassword true, so the password shows in clear text
        // until the toggle is tapped.
        showPasswordFlag();

        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
        btnPasswordFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The flag flips first so that showPasswordFlag() picks the icon and
                // transformation from the new state; focus moves to the field so the cursor
                // restore has a target.
                isShowPassword = !isShowPassword;
                etPassword.requestFocus();
                showPasswordFlag();
            }
        });

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                save(); // 重置密码
            }
        });
        etPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ENTER release submits, so one press calls save() once rather than on
                // both down and up; returning false leaves the key to normal handling.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    save();
                }
                return false;
            }
        });
        // ===获取验证码按钮
        btnGetCheckCode = (Button) findViewById(R.id.btnGetCheckCode);
        btnGetCheckCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               String str_user =(etLoginName.getText().toString());
                // The checks run in order: empty name, a request still in flight, then the
                // 90-second gate. For example, a success at time t followed by a tap at t+30000 ms
                // gives 30000 < 90000, so only the wait message appears.
                if (str_user.length() < 1) {
                    etLoginName.requestFocus();
                    Toast.makeText(ChangePasswordByReset.this, "必须输入登录名", Toast.LENGTH_SHORT)
                            .show();
                } else if (isGetCheckCoding) {
                    Toast.makeText(ChangePasswordByReset.this, "正在获取验证码中...",
                            Toast.LENGTH_SHORT).show();
                } else if (System.currentTimeMillis() - mLastGetCheckCodeTime < 90000) {
                    Toast.makeText(ChangePasswordByReset.this, "离上次获得验证码90秒后才能再获取",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Util.hideSoftInput(ChangePasswordByReset.this);
                    // This is set before the thread starts so that a second tap during the request
                    // reaches the in-flight branch.
                    isGetCheckCoding = true;
                    GetCheckCodeThread t = new GetCheckCodeThread(str_user);
                    t.start();
                }
            }
        });
        // 企业邮箱登录名不预填
        String loginName = sharePre.getString("Login_User_Name", "").trim();
        if (loginName.endsWith("@mail-one.example") || loginName.endsWith("@mail-two.example")) {

        } else {
            etLoginName.setText(sharePre.getString("Login_User_Name", ""));
        }
    }

    /**
     * Swaps the toggle icon and the password field's transformation to match isShowPassword. It
     * saves the selection start before the change and restores it after, so the cursor stays where
     * it was.
     */
    private void showPasswordFlag() {
        int index;
        index = etPassword.getSelectionStart();
        if (isShowPassword) {
            btnPasswordFlag.setBackgroundResource(R.drawable.password_show);
            etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            btnPasswordFlag.setBackgroundResource(R.drawable.password_hide);
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        etPassword.setSelection(index);
    }

    /**
     * Checks the three fields in order and stops at the first failure, moving focus to that field
     * and showing a toast; otherwise it starts ResetPwdThread with the parsed code and the new
     * password.
     */
    private void save() {

        String strLoginName, str_new;
        int checkCode;

        strLoginName = etLoginName.getText().toString().trim();
        String str_checkcode = etCheckCode.getText().toString().trim();
        // The password is trimmed before its length is measured, so "  abc12  " counts as 5
        // characters and is rejected.
        str_new = etPassword.getText().toString().trim();

        if (strLoginName.length() < 1) {
            etLoginName.requestFocus();
            Toast.makeText(this, "必须手机号码", Toast.LENGTH_SHORT).show();
        } else if (str_checkcode.length() < 1) {
            etCheckCode.requestFocus();
            Toast.makeText(this, "必须输入验证码", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Any non-numeric text, or digits beyond the int range such as "99999999999",
                // throws here and is reported as a non-numeric code.
                checkCode = Integer.parseInt(str_checkcode);
            } catch (Exception e) {
                etCheckCode.requestFocus();
                Toast.makeText(this, "验证码必须是数字", Toast.LENGTH_SHORT).show();
                return;
            }
            if (str_new.length() < 1) {
                etPassword.requestFocus();
                Toast.makeText(this, "必须输入新密码", Toast.LENGTH_SHORT).show();
            } else if (str_new.length() < 6 || str_new.length() > 20) {
                etPassword.requestFocus();
                Toast.makeText(this, "新密码必须是6-20个英文字母或数字", Toast.LENGTH_SHORT).show();
            } else {
                Util.hideSoftInput(ChangePasswordByReset.this);
                // While a submission is already under way, this only shows a toast and skips both
                // the progress dialog and a new thread.
                if (isPosting) {
                    Toast.makeText(ChangePasswordByReset.this, "正在提交中", Toast.LENGTH_SHORT)
                            .show();
                } else {

                    processDialog.show();
                    ResetPwdThread t = new ResetPwdThread(strLoginName, checkCode, str_new);
                    t.start();
                }
            }
        }
    } // === void save()

    /**
     * Every key, back included, is handed on to the default handling after its repeat count is
     * read.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getRepeatCount();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks whether to leave the reset screen. "退出" finishes with the left2right exit animation,
     * "再等等" just closes the dialog, and any exception while building or showing it is printed.
     */
    protected void dialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("确定退出重置密码吗？").setTitle("提示")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                            ChangePasswordByReset.this.overridePendingTransition(0,
                                    R.anim.left2right);
                        }
                    }).setNegativeButton("再等等", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a reset error code to text: 999000 gives the network error string and 4 the check-code
     * error string. Any other code gives the common message plus the code, so a missing result
     * shows "(Error code:-1)".
     */
    private String getPostErrorMsg(int errorcode) {
        String result;
        if (errorcode == 999000) {
            result = getText(R.string.network_error).toString();
        } else if (errorcode == 4) {
            result = getText(R.string.msg_changepassword_checkcode_error).toString();
        } else {
            result = getText(R.string.msg_changepassword_common_error).toString() + "(Error code:"
                    + errorcode + ")";
        }
        return result;
    }

    // === 页面获得焦点
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the StatService call in onPause so that visits to this page are recorded.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Runs the reset request off the UI thread and reports only through handler messages. On
     * failure it attaches the ResultData so its error code can be shown.
     */
    private class ResetPwdThread extends Thread {
        private String loginName;
        private int checkCode;
        private String newPassword;

        public ResetPwdThread(String loginName, int checkCode, String newPassword) {
            this.loginName = loginName;
            this.checkCode = checkCode;
            this.newPassword = newPassword;
        }

        @Override
        public void run() {
            // Marks the submission as running from the worker thread; the handler clears the flag
            // on either reply.
            ChangePasswordByReset.this.isPosting = true;
            // The new password passes through PublicSystem.encrypt and then encodeBase64, so
            // resetPassword receives the encoded form, not the typed text.
            String strOKPwd_new = PublicSystem.encodeBase64(PublicSystem.encrypt(newPassword));
            ResultData result = manUser.resetPassword(loginName, checkCode, strOKPwd_new);
            if (result.isSucc()) {
                handler.sendEmptyMessage(Msg_ChangeSucc);
            } else {
                Message msg = new Message();
                msg.what = Msg_ChangeFail;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * This is created at field initialization on the UI thread, so every message from the worker
     * and timer threads is handled on that thread and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msgError) {
            switch (msgError.what) {
                // Reached from GetCheckCodeThread when the server returns ErrorCode_ExistUser.
                case Msg_NotExistUser: { // 不存在此用户
                    Toast.makeText(ChangePasswordByReset.this, "此用户不存在，请确实此用户已经注册过", Toast.LENGTH_SHORT).show();
                    break;
                }
                case Msg_ChangeFail:
                    int errorCode = -1;
                    // ResetPwdThread always attaches its ResultData; if a Msg_ChangeFail arrives
                    // without one, the guard keeps code -1 and avoids a cast on null.
                    if (msgError.obj != null) {
                        ResultData rdResult = (ResultData) msgError.obj;
                        errorCode = rdResult.getErrorCode();
                    }
                    Toast.makeText(ChangePasswordByReset.this, getPostErrorMsg(errorCode),
                            Toast.LENGTH_SHORT).show();
                    break;

                case Msg_ChangeSucc:
                    Toast.makeText(ChangePasswordByReset.this, "密码更改成功", Toast.LENGTH_SHORT).show();
                    // Returns the launching intent with RESULT_OK so the caller can tell the reset
                    // succeeded.
                    setResult(RESULT_OK, intent);
                    finish();
                    ChangePasswordByReset.this.overridePendingTransition(0, R.anim.left2right);
                    break;
                case MSG_UnknownError:
                    Toast.makeText(ChangePasswordByReset.this,
                            getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_NetworkError:
                    Toast.makeText(ChangePasswordByReset.this,
                            getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GetCheckCodeSucc:
                    // obj carries the login name the code was requested for, and IsMobile decides
                    // whether the toast mentions SMS or email.
                    String userName = msgError.obj.toString();
                    if (PublicSystem.IsMobile(userName)) {
                        Toast.makeText(ChangePasswordByReset.this, "验证码已经用短信发给您了，请查收",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ChangePasswordByReset.this, "验证码已经发到您的邮箱了，请查收",
                                Toast.LENGTH_SHORT).show();
                    }
                    // The countdown restarts at 90 on each success. The first tick comes after 300
                    // ms and then one follows every second, so the button first reads "89秒后再获取".
                    // The 90th tick brings mWaitTime to 0, which cancels the timer and re-enables
                    // the button.
                    mWaitTime = 90;
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            mWaitTime--;
                            handler.sendEmptyMessage(MSG_RefreshTime);
                        }
                    }, 300, 1000);

                    break;
                case MSG_GetCheckCodeFail:
                    break;
                case MSG_CheckCodeError:
                    Toast.makeText(ChangePasswordByReset.this, "验证码错误，请重新输入，或再次获取验证码",
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_TimeLimit:
                    Toast.makeText(ChangePasswordByReset.this, "不能频繁获取验证码，请在一分钟后再试",
                            Toast.LENGTH_SHORT).show();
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
            }
            // Only a reset result clears isPosting and dismisses the progress dialog, so a
            // countdown tick or check-code reply leaves a running submission untouched.
            if (msgError.what == Msg_ChangeFail || msgError.what == Msg_ChangeSucc) {
                isPosting = false;
                processDialog.dismiss();
            }
        }
    }; // End of private Handler handler

    /**
     * Requests a reset check code for the given login name and turns the result into one handler
     * message. The possible outcomes are success, user not found, network failure (999000), too
     * frequent, or unknown.
     */
    private class GetCheckCodeThread extends Thread {
        private String userName;

        public GetCheckCodeThread(String userName) {
            this.userName = userName;
        }

        @Override
        public void run() {
            ResultData result = manUser.getResetPasswordCheckCode(userName);
            // This is cleared on the worker thread before the result is posted, so a new request
            // can be accepted as soon as the server replies.
            isGetCheckCoding = false;
            if (result.isSucc()) {
                // The time is recorded only on success, so a failed request does not start the
                // 90-second gate.
                mLastGetCheckCodeTime = System.currentTimeMillis();
                Message msg = new Message();
                msg.what = MSG_GetCheckCodeSucc;
                // The name travels with the message so the handler can word its toast for a phone
                // or an email address.
                msg.obj = userName;
                handler.sendMessage(msg);
            } else if (result.getErrorCode() == ChangePasswordByReset.ErrorCode_ExistUser) {
                handler.sendEmptyMessage(Msg_NotExistUser);
            } else if (result.getErrorCode() == 999000) {
                handler.sendEmptyMessage(MSG_NetworkError);
            } else if (result.getErrorCode() == ErrorCode_TimeLimit) {
                handler.sendEmptyMessage(MSG_TimeLimit);
            } else {
                handler.sendEmptyMessage(MSG_UnknownError);
            }
        }
    } // End of private class GetCheckCodeThread
}
