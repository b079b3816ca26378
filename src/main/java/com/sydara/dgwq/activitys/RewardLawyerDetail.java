/*
 * Shows one reward record that the caller passes in as a serialized RewardLawyerData under the key
 * "data". onCreate reads the record, records a trace with its pno and binds it to the text views:
 * time, lawyer name, amount, pay time and question title. The handler only closes the progress
 * dialog, and also shows a network-error toast for Msg_Error.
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
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.RewardLawyerData;
import com.sydara.dgwq.util.TraceSystem;

public class RewardLawyerDetail extends Activity {
	private MyApp appState;
	private Button back;
	private LinearLayout llAll;
	private TextView tvName,tvQuestion,tvPayTime,tvCreateDate,tvTotalFee;
	private int mPNo = 0;
	private final int Msg_BindData = 10, Msg_Error = -1,RC_View=1;// 绑定数据
	private ProgressDialog processDialog;
	private RewardLawyerData mData = null;
	private Intent intent; 
	private Bundle bundle;
	/**
	 * Msg_Error shows the network-error text and closes the dialog. Msg_BindData only closes it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_Error:
				Toast.makeText(RewardLawyerDetail.this,
						getString(R.string.network_error), Toast.LENGTH_LONG)
						.show();
				processDialog.dismiss();
				break;
			case Msg_BindData:
				processDialog.dismiss();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reward_lawyer_detail);
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("\u6b63\u5728\u5904\u7406\u4e2d...");
		llAll = (LinearLayout) findViewById(R.id.llAllContent);
		tvCreateDate=(TextView) findViewById(R.id.tv_post_date);//时间
		tvTotalFee=(TextView) findViewById(R.id.tvTotalFee);//金额
		tvQuestion=(TextView) findViewById(R.id.tvQuestion);//问题标题
		tvPayTime=(TextView) findViewById(R.id.tvPayTime);//支付时间
		tvName=(TextView) findViewById(R.id.tvName);//律师姓名

		appState = (MyApp) getApplicationContext();
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		intent = this.getIntent();// 获取意图对象
		bundle = intent.getExtras();// 获取Bundle
		// The caller must put a RewardLawyerData under "data". If it is null, the trace call on
		// the next line throws before bindData's null check is reached.
		mData = (RewardLawyerData) bundle.getSerializable("data");

		TraceSystem.addTrace(this, String.valueOf(mData.getPno()));
		bindData(mData);// 显示
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void bindData(RewardLawyerData data) {
		if (data != null) {
			tvCreateDate.setText(data.getCreateTime());
			tvName.setText(data.getLawyerUserName());
			// The fee is stored in hundredths, so 1800 shows as 18.0 followed by the unit text.
			// Zero or a negative fee leaves the view with whatever text the layout gives it.
			if(data.getTotalFee()>0){
				tvTotalFee.setText(data.getTotalFee()/100.0+"\u5143");
			}
			tvPayTime.setText(data.getPayTime());
			tvQuestion.setText(data.getQuestionTitle());

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 makes a held key finish only once; with 0 as the enter animation, no
		// enter animation plays.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}// 0是没动画
		return super.onKeyDown(keyCode, event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
	 * Opens QuestionDetail read-only for question pno, passing the extras that screen reads: the
	 * data type, highlight pattern, title and flags for own-question and history saving.
	 */
	private void ViewQuestion(int pno) {// 查看主题	
		bundle = new Bundle();
		bundle.putInt("id", pno);
		bundle.putInt("dataType", 1007);// 数据类型，显示需要
		bundle.putString("KeyPattern", "{");// 查看关键词高亮显示的样式
		bundle.putString("mainTitle", "\u67e5\u770b\u63d0\u95ee");// 初始化界面的主题内容。
		bundle.putBoolean("isOnlyView", true);// 是否只读
		bundle.putBoolean("isMy", false);// 是否是查看自己的问题
		bundle.putBoolean("allowSaveHistory", true);// 是否可保存到历史记录
		this.intent = new Intent(this, QuestionDetail.class);
		this.intent.putExtras(bundle);
		startActivity(this.intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
}
