/*
 * Shows one licence-plate record chosen by the "id" extra, together with the questions posted by
 * the user who entered it, and lets a logged-in lawyer mark the record closed. onCreate hides the
 * content and starts run_GetData. On Msg_BindData the handler fills the fields, starts
 * run_GetQuestionList and reveals the layout; the questions then arrive as Msg_GetQuestionSucc and
 * replace the adapter's contents. Closing runs CloseLicenseThread; on success the handler puts
 * "closed" and "id" into the result intent with RESULT_OK and reloads the record through
 * run_GetData. The worker threads report back only through the handler, which makes every view
 * change.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.CallLicenseItem;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TitleDateItem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.TitleDateListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CallLicenseDetail extends Activity {
	private Intent intent;
	private Bundle bundle;
	/**
	 * Set from the "id" extra in onCreate; used to fetch the record, to close it and as the "id"
	 * returned in the result bundle.
	 */
	private int licensePNo = 0;
	private TextView tvLicense;// 车牌号
	private TextView tvStatus;// 状态
	private TextView tvUserName;// 用户名
	private TextView tvCreateDate;// 录入时间
	private TextView tvCloseUserName;// 完结用户
	private TextView tvCloseDate;// 完结时间
	private Button btnClose;// 我要完结
	private LinearLayout llClose,// 完结结果
			llAll;	
	private Button back;
	private Button search;
	private Button set;
	private MyApp appState;
	private ListView lvList;

	private QuestionSystem questionSystem;
	private UserSystem userSystem;
	private CallLicenseItem licenseItem;
	private ProgressDialog processDialog;
	
	private TitleDateListAdapter adapter;
	private List<TitleDateItem> listItem = new ArrayList<TitleDateItem>();
	private ProgressDialog dialog;
	/**
	 * Set true by CloseLicenseThread while its request runs; the close button ignores taps while
	 * it is true.
	 */
	private boolean isPosting;// 是否正在提交完结
	private final int Msg_CloseFail = 0,// 完结失败
			Msg_CloseSucc = 1;// 完结成功
	private final int Msg_Replyed = 2,// 已有回复
			Msg_GetQuestionSucc = 3;// 获取问题列表成功
	// 绑定并显示数据
	private final int Msg_BindData = 10;
	private final int Msg_Error = -1;
	private final int RC_Confirm = 2;
	private List<QuestionItem> listQuestoin;
	private int mTotalRelationQuestion = 0;
	/**
	 * Copied from userSystem.CurrentTime after each successful record load.
	 */
	private long mCurrentTime = 0;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_license_detail);
		
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");		
		
		llAll = (LinearLayout) findViewById(R.id.llAll);
		llClose = (LinearLayout) findViewById(R.id.llClose);
		tvLicense = (TextView) findViewById(R.id.tvLicense);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvCreateDate = (TextView) findViewById(R.id.tvCreateDate);
		tvCloseUserName = (TextView) findViewById(R.id.tvCloseUserName);
		tvCloseDate = (TextView) findViewById(R.id.tvCloseDate);
		btnClose = (Button) findViewById(R.id.btnClose);
		lvList = (ListView) findViewById(R.id.lvList);
		
		adapter= new TitleDateListAdapter(this, listItem);
		lvList.setAdapter(adapter);
		
		appState = ((MyApp) getApplicationContext());		
		
		back = (Button) findViewById(R.id.back);
		set = (Button) findViewById(R.id.set);
		search = (Button) findViewById(R.id.search);
		
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				intent = new Intent(CallLicenseDetail.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 搜索栏
				intent = new Intent(CallLicenseDetail.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭当前界面
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A user whose PNo is below 1, or who is not a lawyer, only gets a toast; a
				// logged-in lawyer starts the close unless one is already posting.
				if(appState.getPNo()<1||!appState.isLawyer()){
					//必须登录，并且用户是律师才能操作
					Toast.makeText(CallLicenseDetail.this, "必须登录，并且用户是律师才能操作",Toast.LENGTH_SHORT).show();
				}else if(!isPosting){
					//直接完结
					CloseLicenseThread t= new CloseLicenseThread(licensePNo);
					t.start();
					processDialog.show();
				}
			}});			
		lvList.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position is checked against the adapter count before listItem, which backs
				// the adapter, is indexed.
				if (position < adapter.getCount()) {
					// 传给详情界面的数据
					TitleDateItem item = ((TitleDateItem) listItem.get(position));
					int nPKID = item.getId();
					
					bundle = new Bundle();
					// 数据库主键id
					bundle.putInt("id", nPKID);
					// 数据类型
					bundle.putInt("dataType", 1007);
					// 标题
					bundle.putString("mainTitle", "查看提问");
					// 是否律师查看
					bundle.putBoolean("isLawyer", true);
					// Every question opened from this screen is sent with the fixed values
					// dataType 1007, title "查看提问" and isLawyer true, plus its own id.
					intent = new Intent(CallLicenseDetail.this, QuestionDetail.class);
					intent.putExtras(bundle);
					
					// 跳转方法
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
				}
			}});
		
		questionSystem = new QuestionSystem();
		userSystem = new UserSystem();
		
		// The content stays hidden until Msg_BindData arrives with a non-null record, so a failed
		// load leaves only the toast and an empty screen.
		llAll.setVisibility(View.GONE);
		
		intent = getIntent();
		bundle = intent.getExtras();
		// The launching intent must carry extras; Bundle.getInt returns 0 when "id" is absent.
		licensePNo = bundle.getInt("id");
		TraceSystem.addTrace(this, String.valueOf(licensePNo));
		
		//获取详细数据
		Thread thread = new Thread(run_GetData);
		thread.start();
		processDialog.show();
	}
	
	
	private class CloseLicenseThread extends Thread{
		private  int pno;
		public CloseLicenseThread(int pno){
			this.pno=pno;
		}
		
		@Override
		public void run(){
			isPosting=true;
			try{
				// Sends the record number and the current user's PNo. The result's success flag
				// picks one of two messages, while an exception is only printed and posts nothing.
				ResultData result= userSystem.closeCallLicense(pno,appState.getPNo());
				if(result.isSucc()){
					handler.sendEmptyMessage(Msg_CloseSucc);
				}else{
					handler.sendEmptyMessage(Msg_CloseFail);
				}			
			}catch(Exception ee){
				ee.printStackTrace();
			}finally{
				// The finally block clears the flag whether the call succeeded, failed or threw,
				// so a later tap can post again.
				isPosting=false;
			}
		}
		
	}

	
	Runnable run_GetData = new Runnable(){
		@Override
		public void run(){
			ResultData data= userSystem.getCallLicenseByPNo(licensePNo);
			if(data.isSucc()){
				mCurrentTime = userSystem.CurrentTime;
				
				licenseItem=(CallLicenseItem)data.getData();
				handler.sendEmptyMessage(Msg_BindData);
			}else{
				Message msg = new Message();
				// The exception message travels in msg.obj, but the Msg_Error case shows the fixed
				// network-error string instead.
				msg.obj = data.getExceptionMessage();
				msg.what = Msg_Error;
				handler.sendMessage(msg);
			}
		}		
	};
	
	Runnable run_GetQuestionList = new Runnable(){
		@Override
		public void run(){
			// Reads licenseItem, which run_GetData sets; this runnable is started only from
			// Msg_BindData after a non-null check.
			ResultData data= questionSystem.getUserQuestionList(licenseItem.getUserPNo());
			if(data.isSucc()){
				listQuestoin=(List<QuestionItem>)data.getData();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// A new list is built here on the worker thread. The adapter's backing list
				// listItem is replaced and the adapter notified in Msg_GetQuestionSucc on the UI thread.
				List<TitleDateItem> items = new ArrayList<TitleDateItem>();
				if(listQuestoin!=null&&listQuestoin.size()>0){				
					for(QuestionItem qItem:listQuestoin){
						TitleDateItem item=new TitleDateItem();
						item.setId(qItem.getPkid());
						item.setTitle(qItem.getTitle());
						item.setDate(qItem.getCustomPostTime());						
						items.add(item);
					}
				}
				handler.obtainMessage(Msg_GetQuestionSucc, items).sendToTarget();
			}else{
				Message msg = new Message();
				msg.obj = data.getExceptionMessage();
				msg.what = Msg_Error;
				handler.sendMessage(msg);
			}
		}		
	};	

	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_Error://网络错误
				Toast.makeText(CallLicenseDetail.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
				processDialog.dismiss();
				break;
			case Msg_BindData:
				if(licenseItem!=null){
					//获取提问列表
					Thread tQuestion = new Thread(run_GetQuestionList);
					tQuestion.start();				
					
					long lCreateDate = 0, lCloseDate = 0;
					String strTimeSpan = "";
					// Both dates are parsed with "yyyy-MM-dd HH:mm:ss" into milliseconds. The
					// close date is parsed only when the create date gave a positive value, and a
					// parse failure leaves 0, which skips the span. Example: dates one hour apart
					// pass 3,600,000 ms of difference into Util.getTimeSpan.
					String strCreateDate = licenseItem.getCreateDate();
					if(strCreateDate.length()>0){
						// 需要转换成毫秒才能计算耗时
						SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							lCreateDate = ctf.parse(strCreateDate).getTime();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					String strCloseDate = licenseItem.getCloseDate();
					if(strCloseDate.length()>0&&lCreateDate>0){
						// 需要转换成毫秒才能计算耗时
						SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							lCloseDate = ctf.parse(strCloseDate).getTime();
							strTimeSpan =Util.getTimeSpan(lCreateDate, lCloseDate);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					tvLicense.setText(licenseItem.getLicense());// 车牌号
					tvStatus.setText(licenseItem.getStatusName());// 状态
					tvUserName.setText(licenseItem.getUserName());// 录入用户
					tvCreateDate.setText(licenseItem.getCustomCreateDate());// 录入时间
					tvCloseUserName.setText(licenseItem.getCloseUserName());// 完结用户
					//显示耗时
					tvCloseDate.setText(licenseItem.getCustomCloseDate()+(strTimeSpan.length()>1?(" (耗时"+strTimeSpan+")"):""));// 完结时间
					
					// Status 2 shows the close-result block, hides the close button and greys the
					// plate and status. Any other status shows the button, colours the status deep
					// green and colours the plate red.
					if(licenseItem.getStatusID()==2){//已完结
						llClose.setVisibility(View.VISIBLE);
						btnClose.setVisibility(View.GONE);
						tvStatus.setTextColor(getResources().getColor(R.color.gray));
						tvLicense.setTextColor(getResources().getColor(R.color.gray));
					}else{
						llClose.setVisibility(View.GONE);
						btnClose.setVisibility(View.VISIBLE);
						tvStatus.setTextColor(getResources().getColor(R.color.deep_green));
						tvLicense.setTextColor(getResources().getColor(R.color.red));
					}	
					llAll.setVisibility(View.VISIBLE);
				}
				// Dismissed even when licenseItem is null, so the dialog never stays up after a
				// load reply.
				processDialog.dismiss();
				break;
			case Msg_GetQuestionSucc:
				// The backing list is refilled in place with clear then addAll, so the adapter
				// keeps the same list reference and only needs notifying.
				listItem.clear();
				listItem.addAll((List<TitleDateItem>) msg.obj);
				adapter.notifyDataSetChanged();
				processDialog.dismiss();
				break;
			case Msg_CloseFail:
				Toast.makeText(CallLicenseDetail.this, "设置失败，请重试。", Toast.LENGTH_LONG)
						.show();
				processDialog.dismiss();
				break;
			case Msg_CloseSucc:
				btnClose.setVisibility(View.GONE);
				Toast.makeText(CallLicenseDetail.this, "设置成功", Toast.LENGTH_LONG).show();
				//返回完结结果
				bundle.putBoolean("closed", true);				bundle.putInt("id", licensePNo);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				//重新获取并显示详情
				Thread thread = new Thread(run_GetData);
				thread.start();	
				processDialog.show();
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with the slide-out animation only on the first back press, ignoring key
		// repeats; the super call still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			CallLicenseDetail.this.finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
}
