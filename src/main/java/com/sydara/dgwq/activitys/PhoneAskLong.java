/*
 * Shows a detailed phone-consultation screen that fills two text blocks with remark content and
 * shows the signed-in user's points. Remark text comes from MainTab.constList when that shared
 * list already has entries, or else from a LoadMoreRemarkThread that fetches both entries by
 * number. Either path stores the text through saveRemark and then posts MSG_LoadRemarkInfoSucc. On
 * each resume, when appState holds a user number of at least 1, run_LoadUserInfo fetches the user
 * on a background thread and posts the result. All view updates happen in handler, so background
 * threads only set fields and send messages.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;

import java.util.List;

public class PhoneAskLong extends Activity {
	private Button back, search,btn_add_point,btnLawyer;
	private TextView title,content,tvPoint,tvMoney,tvRemark,tvLawyer;
	private Intent intent;
	private MyApp appState;
	private ProgressDialog processDialog;
	private UserSystem manUser=null;
	private ToolSystem manTool=null;
	/**
	 * Filled by saveRemark, possibly from a background thread, and read by handler; they start
	 * empty, so a redraw before loading shows blank text.
	 */
	private String mShortRemark="",mLongRemark="";
	
	/**
	 * Message codes for handler; for user info the sender attaches the UserInfo as msg.obj.
	 */
	private static final int MSG_LoadUserInfoSucc=3;
	private static final int MSG_LoadRemarkInfoSucc=4;
	private static final int MSG_LoadUserInfoFail=5;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_ask_long);
		TraceSystem.addTrace(this, "");
		
		manUser=new UserSystem();
		manTool=new ToolSystem();
		appState = ((MyApp) getApplicationContext());
		
		processDialog=new ProgressDialog(PhoneAskLong.this);
		processDialog.setMessage("数据获取中...");
		tvPoint=(TextView)findViewById(R.id.tvPoint);
		tvMoney=(TextView)findViewById(R.id.tvMoney);
		title = (TextView) findViewById(R.id.title);
		content=(TextView) findViewById(R.id.content);
		tvRemark=(TextView) findViewById(R.id.tvRemark);
		title.setText("详细电话咨询");
		
		tvLawyer=(TextView) findViewById(R.id.tvLawyer);
		tvLawyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PhoneAskLong.this,LawyerList.class);
				PhoneAskLong.this.startActivity(intent);
				PhoneAskLong.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		
		// Builds the comma-separated list "111802,111806" that GetConstContentMore receives, so
		// both entries are requested in one call.
		String strAllPNo=String.format("%s,%s", 111802,111806);
		
		// An empty shared cache means a network fetch; otherwise the two entries are copied from
		// it. In the cached path a message is sent for each matching item, so two matches cause
		// two redraws, each showing whatever both fields hold at that moment.
		if (MainTab.constList.size()<1) {
			LoadMoreRemarkThread tAllRemark=new LoadMoreRemarkThread(strAllPNo);
			tAllRemark.start();
		}else {
			for(ConstContentItem item:MainTab.constList){
				if (item.getPNo()==111802||item.getPNo()==111806) {
					saveRemark(item.getPNo(), item.getContent());
				    handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
				}
			}
		}
		
		
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PhoneAskLong.this.finish();
				overridePendingTransition(0,R.anim.left2right);
			}
		});

		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(PhoneAskLong.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		btn_add_point =(Button)findViewById(R.id.btn_add_point);
		btn_add_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(PhoneAskLong.this, Point.class);
				Bundle buddle=new Bundle();
			    buddle.putBoolean("showBack", true);
			    intent.putExtras(buddle);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		btnLawyer=(Button)findViewById(R.id.btnLawyer);
		btnLawyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent=new Intent(PhoneAskLong.this,LawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
	}
	
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so returning from Point or LawyerList refreshes the score; a
		// number below 1 skips the fetch and leaves tvPoint unchanged.
		if (appState.getPNo()>=1) {
			Thread t=new Thread(run_LoadUserInfo);
			t.start();
		}
		
		StatService.onResume(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		 if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			 PhoneAskLong.this.finish();
	        overridePendingTransition(0,R.anim.left2right);
	    }
	    return super.onKeyDown(keyCode, event);  
	}
	protected void onPause() {
		
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * Routes content by its number: 111802 goes to the short remark, 111806 to the long one, and
	 * any other number is ignored.
	 */
	private void saveRemark(int constPNo,String remark){
		if(constPNo==111802){
			mShortRemark=remark;
		}else if (constPNo==111806) {
			mLongRemark=remark;
		}
	}
	
	/**
	 * Fetches remarks off the UI thread; on a failed result nothing is saved and no message is
	 * sent, so the text views keep their layout contents.
	 */
	private class LoadMoreRemarkThread extends Thread{
		private String constPNos="";
		
		public LoadMoreRemarkThread(String constPNos){
			this.constPNos=constPNos;
		}
		
		@Override
		public void run() {
			
			ResultData result=manTool.GetConstContentMore(constPNos);
			if (result.isSucc()) {
				// Parses the returned XML into items; each one goes through saveRemark, which
				// drops numbers it does not know.
				List<ConstContentItem> items= manTool.readMoreContentXML(result.getData().toString());
				for(ConstContentItem item:items){
					saveRemark(item.getPNo(), item.getContent());
				}
				handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
			}
			
		}
		
	}
	
	Runnable run_LoadUserInfo=new Runnable() {
		
		@Override
		public void run() {
			
			try {
				
				// Read again on this thread; a number below 1 ends the run without sending any
				// message.
				int userPNo=appState.getPNo();
				
				if (userPNo>=1) {
					ResultData result=manUser.getUserInfo(userPNo);
					if (result.isSucc()) {
						UserInfo data= (UserInfo) result.getData();
						Message msg=new Message();
						msg.obj=data;
						msg.what=MSG_LoadUserInfoSucc;
						handler.sendMessage(msg);
					}else{
						handler.sendEmptyMessage(MSG_LoadUserInfoFail);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * Created as a field while the activity is built on the main thread, so its messages are
	 * handled there and may safely update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LoadUserInfoSucc:
				UserInfo user=(UserInfo)msg.obj;
				int nPoint=user.getScore();
				// The balance is displayed as a fixed 0; only the score comes from UserInfo.
				int nMoney=0;
				tvPoint.setText("目前积分:"+nPoint);
				tvMoney.setText("账户余额:"+nMoney+"元");
				processDialog.dismiss();
				break;
			case MSG_LoadRemarkInfoSucc:
				content.setText(mShortRemark);
				// The long remark is rendered as HTML, while the short one is set as plain text.
				tvRemark.setText(Html.fromHtml(mLongRemark));
				break;
			case MSG_LoadUserInfoFail:
				processDialog.dismiss();
				Toast.makeText(PhoneAskLong.this, "获取积分失败，请重试", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		};
	};
}
