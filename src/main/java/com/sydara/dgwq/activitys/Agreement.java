/*
 * Fetches the service agreement text through AgreementSystem on a worker thread and shows it in a
 * text view. The thread stores the text in AgreementContent and sends a "what" code to handler,
 * which sets the text or shows a network error toast on the main thread. The progress dialog shown
 * in onCreate is dismissed in either case.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.AgreementSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;

public class Agreement extends Activity {
    private MyApp appState;
    private AgreementSystem manAgreement;
    private ProgressDialog processDialog;
    private ScrollView scroll;
    private LinearLayout llAllContent;
    private TextView tvContent;
    private Button back;
    private Intent intent;
    private Bundle bundle;
    private final int Msg_BindData = 10;
    private final int Msg_Error = -1;
    /**
     * Written by run_GetData before it sends Msg_BindData, then read by handler on the main
     * thread.
     */
    private String AgreementContent = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.agreement);
        manAgreement = new AgreementSystem();
        processDialog = new ProgressDialog(this);
        processDialog.setMessage("正在处理中...");
        scroll = (ScrollView) findViewById(R.id.scroll);
        llAllContent = (LinearLayout) findViewById(R.id.llAllContent);
        tvContent = (TextView) findViewById(R.id.tv_data_content);
        appState = (MyApp) getApplicationContext();
        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.left2right);
            }
        });
        intent = this.getIntent();
        bundle = intent.getExtras();
        // Records a trace entry with an empty string as its value.
        TraceSystem.addTrace(this, "");

        // The fetch starts before the dialog is shown. Only handler's Msg_BindData or Msg_Error
        // case dismisses it.
        Thread thread = new Thread(run_GetData);
        thread.start();
        processDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first back press the activity finishes with the slide-out animation, then the
        // event still goes to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            finish();
            overridePendingTransition(0, R.anim.left2right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    Runnable run_GetData = new Runnable() {
        @Override
        public void run() {
            ResultData data = manAgreement.getServiceAgreement();
            if (data.isSucc()) {
                // The returned data object is shown through its toString.
                AgreementContent = data.getData().toString();
                handler.sendEmptyMessage(Msg_BindData);
            } else {
                Message msg = new Message();
                msg.obj = data.getExceptionMessage();
                msg.what = Msg_Error;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Created on the main thread, so setting text and showing toasts here happen on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Msg_BindData: {
                    tvContent.setText(AgreementContent);
                    processDialog.dismiss();
                }
                break;
                case Msg_Error: {
                    // msg.obj carries the exception message, but the toast always shows the fixed
                    // network_error string.
                    Toast.makeText(Agreement.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    processDialog.dismiss();
                }
                break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // StatService.onResume here is paired with StatService.onPause in onPause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
