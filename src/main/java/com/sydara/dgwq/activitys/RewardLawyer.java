/*
 * Lets a logged-in user tip a lawyer for a question through WeChat Pay. A fixed-amount button or
 * the custom-amount dialog calls rewardLawyer, which shows the progress dialog, registers the
 * WeChat API once and starts a worker thread that asks LawyerSystem for a payment order. The
 * thread posts the ResultData to the handler. On success the handler builds a PayReq from the
 * returned WeixinPayData and sends it to WeChat; on failure it shows the error code. Either way it
 * closes the progress dialog.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.LawyerSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.util.WeixinPayData;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class RewardLawyer extends Activity {
	/**
	 * Message codes the worker thread posts to handler; they must match the cases in
	 * handleMessage.
	 */
	private static final int MSG_ApplyPaymentSucc = 1;
	private static final int MSG_ApplyPaymentFail = 2;
	private MyApp appState;
	private LawyerSystem man;
	private Button back;
	private LinearLayout llResult,llLog;
	private TextView tvName,tvQuestion,tvOther;
	private Button btnWard1,btnWard2,btnWard3,btnWard4,btnWard5,btnWard6;
	private int userPNo=0;
	private final int Msg_Error=-1;
	private ProgressDialog processDialog;
	private int mLawyerPNo=0;//打赏对象
	private int mQuestionPNo=0;//提问id
	private String mLawyerName = "";// 律师姓名
	private String mQuestionTitle = "";// 问题的标题
	private Intent intent; 
	private Bundle bundle;
	private IWXAPI api=null;//android sdk微信支付
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views and the dialog, which the worker thread must not.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ApplyPaymentSucc:
				ResultData rd = (ResultData) msg.obj;
				// A successful result must carry a WeixinPayData; any other data type throws
				// ClassCastException here.
				WeixinPayData wxData=(WeixinPayData) rd.getData();
				
				openWeixinPay(wxData);
				// -1 equals Activity.RESULT_OK, set once the pay request has been handed to
				// WeChat.
				setResult(-1);
				break;
			case MSG_ApplyPaymentFail:
				ResultData rd1 = (ResultData) msg.obj;
				Toast.makeText(getApplicationContext(),"\u542f\u52a8\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002(ErrorID:"+rd1.getErrorCode()+")", Toast.LENGTH_SHORT).show();
				break;
			}
			// Closes the dialog that rewardLawyer opened, for both outcomes.
			processDialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reward_lawyer);
		TraceSystem.addTrace(this, "");
		man = new LawyerSystem();
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("\u6570\u636e\u83b7\u53d6\u4e2d...");
		llResult = (LinearLayout) findViewById(R.id.llResult);
		llLog=(LinearLayout) findViewById(R.id.llLog);
		appState = (MyApp) getApplicationContext();
		back = (Button) findViewById(R.id.back);
		tvName= (TextView) findViewById(R.id.tvName);
		tvQuestion=(TextView) findViewById(R.id.tvQuestion);
		tvOther=(TextView) findViewById(R.id.tvOther);

		btnWard1 = (Button) findViewById(R.id.btnWard1);
		btnWard2 = (Button) findViewById(R.id.btnWard2);
		btnWard3 = (Button) findViewById(R.id.btnWard3);
		btnWard4 = (Button) findViewById(R.id.btnWard4);
		btnWard5 = (Button) findViewById(R.id.btnWard5);
		btnWard6 = (Button) findViewById(R.id.btnWard6);

		llLog.setOnClickListener(new View.OnClickListener() {// 打赏记录
			public void onClick(View v) {
				intent = new Intent(RewardLawyer.this, RewardLawyerList.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		tvOther.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ShowOtherFee(RewardLawyer.this);//自定义金额
			}
		});

		// Amounts are in hundredths, so 100 is 1 unit and 8800 is 88 units.
		btnWard1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rewardLawyer(100);//1元
			}
		});
		btnWard2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rewardLawyer(500);//5元
			}
		});
		btnWard3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rewardLawyer(800);//8元
			}
		});
		btnWard4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rewardLawyer(1800);//18元
			}
		});
		btnWard5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rewardLawyer(6600);//66元
			}
		});
		btnWard6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rewardLawyer(8800);//88元
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		// The caller must supply these extras: a missing int reads as 0 and a missing string as
		// null, and a null Bundle throws here.
		intent = this.getIntent();// 获取意图对象
		bundle = intent.getExtras();// 获取Bundle
		mQuestionPNo=bundle.getInt("QuestionPNo");
		mLawyerPNo = bundle.getInt("LawyerPNo");
		mLawyerName = bundle.getString("LawyerName");
		mQuestionTitle = bundle.getString("QuestionTitle");
		tvName.setText(mLawyerName);
		tvQuestion.setText(mQuestionTitle );
		
		userPNo=appState.getPNo();
		// A pNo below 1 means no logged-in user; Login is opened on top, while this screen stays
		// beneath it.
		if(userPNo<1){
			Toast.makeText(this, "\u5fc5\u987b\u767b\u5f55\u624d\u80fd\u67e5\u770b\u6253\u8d4f\u5f8b\u5e08", Toast.LENGTH_SHORT).show();
			
			intent = new Intent(this, Login.class);
			bundle = new Bundle();
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right2left, R.anim.hold);
		}
		}

	/**
	 * totalfee is in hundredths of a unit. Each call opens the dialog and starts its own worker
	 * thread.
	 */
	private void rewardLawyer(int totalfee) {// totalfee单位是分
		 processDialog.show();
		 regWeixin();
		 RewardLawyerThread tReward=new RewardLawyerThread(totalfee, mLawyerPNo, mQuestionPNo);
		 tReward.start();
	}
	private void regWeixin()
	{
		// The API object is made and registered on the first payment only and reused afterwards.
		if (api == null) {
			api=WXAPIFactory.createWXAPI(this, null);
			api.registerApp("YOUR_WEIXIN_APP_ID");
		}
	}
	/**
	 * Copies each server-signed field one for one into the request. api is set here because
	 * rewardLawyer calls regWeixin before any worker can post a success.
	 */
	private void openWeixinPay(WeixinPayData data)
	{
		PayReq request = new PayReq();
	
		request.appId = data.getAppid();
		request.partnerId =data.getPartnerid();
		request.prepayId= data.getPrepayid();
		request.packageValue = data.getPackage();
		request.nonceStr=data.getNoncestr();
		request.timeStamp= data.getTimestamp();
		request.sign= data.getSign();//签名
		api.sendReq(request);//发送到微信支付。
	}

	/**
	 * Holds the amount and ids as they were when the worker was created.
	 */
	private class RewardLawyerThread extends Thread{
		int total_fee, lawyerPNo, questionPNo;// total_fee单位是分
		public RewardLawyerThread(int total_fee1, int lawyerPNo1, int questionPNo1) {
			total_fee=total_fee1;
			lawyerPNo=lawyerPNo1;
			questionPNo=questionPNo1;
		}
		@Override
		public void run() {
			// Runs off the UI thread; the ResultData reaches handler whether or not it succeeded.
			ResultData rd =man.rewardLawyer(total_fee, lawyerPNo, questionPNo);
			if (rd.isSucc()) {
				Message msg = new Message();
				msg.what = MSG_ApplyPaymentSucc;
				msg.obj = rd;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = MSG_ApplyPaymentFail;
				msg.obj = rd;
				handler.sendMessage(msg);	
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 makes a held key finish the screen only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {// 百度统计
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Opens a dialog where the user types a whole amount in units. A valid entry is turned into
	 * hundredths and passed to rewardLawyer.
	 */
	public void ShowOtherFee( Context context) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AlertDialog dlg = builder.create();
			final LayoutInflater factory = dlg.getLayoutInflater();
			final View view = factory.inflate(R.layout.reward_lawyer_popup, null);
			dlg.setView(view);
			Button btnRewardLawyer = (Button) view.findViewById(R.id.btnRewardLawyer);	
			final EditText etFee = (EditText) view.findViewById(R.id.etFee);
			btnRewardLawyer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String strFee=etFee.getText().toString().trim();
					// Empty or blank input leaves the dialog open and returns focus to the field.
					if (strFee.length()<1) {
						 Toast.makeText(getApplicationContext(), "\u5fc5\u987b\u8f93\u5165\u91d1\u989d", Toast.LENGTH_SHORT).show();
					     etFee.requestFocus();
					}else{
						int nFee=0;
						try {
							// Input such as "5.5" or "abc" throws here, shows a toast and keeps
							// the dialog open.
							nFee=Integer.parseInt(strFee);
						} catch (Exception e) {
							 Toast.makeText(getApplicationContext(), "\u91d1\u989d\u5fc5\u987b\u662f\u6570\u5b57", Toast.LENGTH_SHORT).show();
						     etFee.requestFocus();
						     return;
						}
						// Only 1 to 256 units pass: 20 becomes rewardLawyer(2000). 0 or 300 keeps
						// the dialog open with a toast.
						if((nFee>=1)&&(nFee<=256)){
							rewardLawyer(nFee*100);
							Util.hideSoftInput(RewardLawyer.this); // 强制隐藏键盘
							dlg.dismiss();
						}else{
							 Toast.makeText(getApplicationContext(), "\u91d1\u989d\u5fc5\u987b1-256", Toast.LENGTH_SHORT).show();
							 etFee.requestFocus();
						}
					}
				}
				 
			 });		
			dlg.show();//显示	
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	
    }


}
