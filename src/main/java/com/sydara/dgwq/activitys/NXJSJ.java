/*
 * Lets the user pick one entry from a list fetched by ToolSystem.getYearHolidayDayList and shows
 * that entry's result text. onCreate shows a progress dialog and starts run_HolidayQuery on a
 * worker thread. The worker stores the list in qaData and posts MSG_HolidayQuery; handler then
 * calls BindList on the UI thread to fill the spinner with the entry titles, and closes the
 * dialog. The query button reads the spinner position back into qaData, which works because qa_str
 * is built in the same order. Other controls go back or open AskLawyerMain.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.QAData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

import java.util.ArrayList;
import java.util.List;

public class NXJSJ extends Activity
{
    // requestCode的值
    private final int RC_Ask = 2;
    /**
     * Codes for handler: MSG_HolidayQuery binds the fetched list, and MSG_Error shows the network
     * error toast.
     */
    private static final int MSG_HolidayQuery = 1;
    private static final int MSG_Error = -1;

    private Intent intent;
    private ProgressDialog progressDialog;
    private ToolSystem toolSystem;
    private Bundle bundle;
    private Button back, query;
    private Spinner spQA;
    private TextView tv_result;
    /**
     * Written by the worker thread and read on the UI thread after MSG_HolidayQuery; it is null
     * until then, and can stay null or empty if the fetch returns nothing.
     */
    private List<QAData> qaData;
    private List<String> qa_str;
    private LinearLayout llAsk, llResult, llTitle;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.nxjsj);
        TraceSystem.addTrace(this, "");

        llResult = (LinearLayout) findViewById(R.id.llResult);
        llTitle = (LinearLayout) findViewById(R.id.llTitle);

        this.setScreenView();

        this.spQA = (Spinner) this.findViewById(R.id.spQA);
        this.tv_result = (TextView) findViewById(R.id.tv_result);
        this.toolSystem = new ToolSystem();
        this.back = (Button) this.findViewById(R.id.back);
        this.back.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                NXJSJ.this.finish();
                overridePendingTransition(0, R.anim.left2right);
            }
        });

        this.llAsk = (LinearLayout) this.findViewById(R.id.llAsk);
        this.llAsk.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				intent = new Intent(NXJSJ.this, AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
        });
        this.query = (Button) this.findViewById(R.id.query);
        this.query.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // checkData guards the index: pressing query before the list arrives, or after an
                // empty fetch, shows a toast instead of reading qaData.
                if (NXJSJ.this.checkData())
                {
                    // The spinner position doubles as an index into qaData, since entry i of
                    // qa_str is the title of entry i of qaData.
                    int selectId = NXJSJ.this.spQA.getSelectedItemPosition();
                    tv_result.setText(qaData.get(selectId).getResult());
                }
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("数据获取中...");
        // Opened before the worker starts; handler closes it after whichever message arrives.
        progressDialog.show();
        Thread loadRemind = new Thread(run_HolidayQuery);
        loadRemind.start();
    }

    /**
     * 检查数据有效性
     */
    private boolean checkData()
    {
        // Returns false and shows a toast when qaData is null or empty; otherwise it returns true
        // with no message.
        boolean Valided = true;
        if (qaData == null || qaData.size() < 1)
        {
            Toast.makeText(this, "查询失败，请确定能上网后重试", Toast.LENGTH_SHORT).show();
            Valided = false;
        }
        return Valided;
    }

    private void BindList()
    {
        // With no data the spinner gets no adapter, so a later query falls through to checkData's
        // toast.
        if (qaData != null && qaData.size() >= 1)
        {
            qa_str = new ArrayList<String>();
            for (int i = 0; i < qaData.size(); i++)
            {
                qa_str.add(qaData.get(i).getTitle());
            }

            ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(
                    this, R.layout.spinner_layout, qa_str);
            provinceAdapter
                    .setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            this.spQA.setAdapter(provinceAdapter);
            this.spQA.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                        int arg2, long arg3)
                {
                    // Picking another entry clears the previous result, so text from one entry is
                    // not left beside another until query is pressed again.
                    tv_result.setText("");
                }

                public void onNothingSelected(AdapterView<?> arg0)
                {
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setScreenView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            finish();
            overridePendingTransition(0, R.anim.left2right);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setScreenView()
    {
        // Switches both the result area and the title bar between portrait and landscape
        // backgrounds; called from onCreate and on each configuration change.
        if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT)
        {
            llResult.setBackgroundResource(R.drawable.set_bg);
            llTitle.setBackgroundResource(R.drawable.sub_bg_title);
        }
        else
        {
            llResult.setBackgroundResource(R.drawable.set_bg_land);
            llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
        }
    }

    Runnable run_HolidayQuery = new Runnable()
    {
        public void run()
        {
            // Runs off the UI thread; only the handler message leads to view changes.
            qaData = toolSystem.getYearHolidayDayList();
            handler.sendEmptyMessage(MSG_HolidayQuery);
        }
    };

    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_HolidayQuery:
                BindList();
                break;

            case MSG_Error:
                Toast.makeText(NXJSJ.this,
                        getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();
                break;

            default:
                break;
            }
            // Placed after the switch, so the dialog closes for every message code, including
            // unknown ones.
            progressDialog.dismiss();
        }
    };
    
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		// Handles only RC_Ask results with RESULT_OK and extras: the returned typeID and typeName
		// are copied into a new Bundle and passed to a fresh AskLawyerMain; a missing typeID reads
		// as 0 through Bundle.getInt.
		if (requestCode == RC_Ask) {
			if (resultCode == RESULT_OK) {
				bundle = data.getExtras();
				if (bundle != null) {
					String typeName = bundle.getString("typeName");
					int typeID = bundle.getInt("typeID");
					Intent iAsk = new Intent(this, AskLawyerMain.class);
					Bundle askBundle = new Bundle();
					askBundle.putInt("typeID", typeID);
					askBundle.putString("typeName", typeName);
					iAsk.putExtras(askBundle);
					startActivity(iAsk);
				}
			}
		}
	}
}
