/*
 * Collects a question's title and content, checks that the user is logged in and has enough
 * points, and then hands the post to the QuestionEdit screen. onCreate loads the "not enough
 * points" text, either from MainTab.constList or on a background thread. onResume restores the
 * draft from the "WorkerRight" preferences, gets the cost of asking through GetScore when appState
 * has none, and loads the user's balance on a thread. The worker threads report through handler,
 * which sets mAccountScore and SpeedPoint and refreshes the remark text. The post button validates
 * the input and opens QuestionEdit with source "post". A RESULT_OK under RC_Confirm notifies the
 * RefreshListener and clears both fields.
 */
package com.sydara.dgwq.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.Point;
import com.sydara.dgwq.activitys.QuestionEdit;
import com.sydara.dgwq.activitys.QuestionPostConfirm;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;

public class PostQuestion extends Fragment {

	private FragmentActivity mActivity;	
	private UserSystem manUser = new UserSystem();
	/**
	 * The user number read from appState; any value below 1 is treated as not logged in.
	 */
	private int userPNo = 0;
	/**
	 * Stays -1 until user info loads; CheckPoint compares it to SpeedPoint, so with SpeedPoint 0
	 * the value -1 still fails the check.
	 */
	private int mAccountScore = -1;
	private ProgressDialog processDialog; 
	private String mTitle = "";
	private String mContent = "";
	private Button btn_post,btn_add_point,btn_login;
	private EditText title,content;     
	private TextView remark; 
	private LinearLayout llAllContent;
	private TextView title_remark;
	private Bundle bundle;
	/**
	 * Shared by several launches, so it holds whichever Intent was built last; Msg_PostSucc passes
	 * it to setResult.
	 */
	private Intent intent;
	private RefreshListener mListener; 
	private final int RC_Login = 1;
	private final int RC_Confirm =2;
	/**
	 * The post and MSG_ codes are all dispatched by handler; the RC_ codes above are request codes
	 * checked in onActivityResult.
	 */
	private final int Msg_PostFail = 0;
	private final int Msg_PostSucc = 1;
	private TextView userName;
	private final static int MSG_AddUserScoreSucc = 2;
	private final static int MSG_AddUserScoreFail = 3;
	private final static int MSG_LoadUserInfoSucc = 4;
	private final static int MSG_GetScoreSucc = 5;
	private final static int MSG_GetScoreFail = 6;
	private final static int MSG_ScrollBottom = 7;
	private final static int MSG_LoadUserInfoFail = 8;
	private SharedPreferences sharePre;
	/**
	 * The point cost of one question, copied from appState.getAskScore() when MSG_GetScoreSucc is
	 * handled.
	 */
	private int SpeedPoint = 0;
	private MyApp appState;
	private boolean isPosting = false;
	private Button list;
	private ScrollView scroll;
	private ImageButton btnAudio,btnAudioContent;
	private ImageView ivImage;
	/**
	 * Text for the low-balance dialog; it comes from the constant item 111600, or from
	 * CheckPoint's built-in sentence when still empty.
	 */
	private String mScoreNotEnoughRemark = "";
	private ToolSystem toolSystem;
	
	@Override
	public void onAttach(Activity activity) {
		// If the host activity implements RefreshListener it is kept as mListener; otherwise the
		// cast fails, mListener stays null and onActivityResult skips the callback.
		super.onAttach(activity);
		
        try {
        	mListener = (RefreshListener) activity;
	      } catch (ClassCastException e) {
	        // The hosting activity does not implement the RefreshListener interface
	      }
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this.getActivity(); 
		
		toolSystem = new ToolSystem();
		
		appState = ((MyApp)mActivity.getApplicationContext());
		sharePre = mActivity.getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		
		processDialog = new ProgressDialog(getActivity());
		processDialog.setMessage("正在处理中...");
		
		// When the constant list is cached, the first item with PNo 111600 supplies the text; when
		// the list is empty or null, loadScoreNotEnough fetches it in the background instead.
		if(MainTab.constList != null && MainTab.constList.size() > 0)
		{
			for(ConstContentItem item : MainTab.constList)
			{
				if(item.getPNo()== 111600)
				{
					mScoreNotEnoughRemark = item.getContent();
					break;
				}
			}
		}
		else
		{
			Thread tHelp = new Thread(loadScoreNotEnough);
			tHelp.start();
		}
		
		// Only a warning toast; nothing here stops the user from filling in the form.
		if(appState.getPNo()<1)
        {
        	Toast.makeText(mActivity, "必须登录才能提问", Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_post_question, container, false);
		getArguments();
		llAllContent = (LinearLayout)rootView.findViewById(R.id.llAllContent);
		
		userName = (TextView)rootView.findViewById(R.id.userName);
		btn_post = (Button)rootView.findViewById(R.id.btn_post);
		
		btn_add_point = (Button)rootView.findViewById(R.id.btn_add_point);
		
		btn_login = (Button)rootView.findViewById(R.id.btn_login);
		
		content = (EditText)rootView.findViewById(R.id.content);
		
		
		title = (EditText)rootView.findViewById(R.id.subject);
		scroll=(ScrollView)rootView.findViewById(R.id.scroll);
		title_remark = (TextView)rootView.findViewById(R.id.title_remark);
		
		btnAudio = (ImageButton)rootView.findViewById(R.id.btnAudio);
		btnAudioContent = (ImageButton)rootView.findViewById(R.id.btnAudioContent);
		ivImage = (ImageView)rootView.findViewById(R.id.ivImage);
		 
		// Long press is disabled because taps on these fields open QuestionEdit, so the text is
		// edited there rather than in place.
		title.setLongClickable(false);
		content.setLongClickable(false); 
		
		// The two audio buttons open the editor with openSpeech true, for the title or the
		// content.
		btnAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openQuestionEdit("title",true);
			}
		});
		
		btnAudioContent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openQuestionEdit("content",true);
			}
		});
		
		ivImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openQuestionEdit("upload",false);
			}
		});
		 
		if (title_remark != null){
			// The resource string's format placeholder receives a red asterisk, which
			// Html.fromHtml renders as a required-field mark.
			title_remark.setText(Html.fromHtml(String.format(getText(R.string.post_question_subject_remark).toString(), "<font color=\"red\">*</font> ")));
		}
		
		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openQuestionEdit("title",false);
			}
		});
		
		content.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openQuestionEdit("content",false);
			}
		});
	
		
		btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openLogin();
			}
		});
		
		remark = (TextView)rootView.findViewById(R.id.remark);
		// Hidden until SetRemark first sets text and makes it visible.
		remark.setVisibility(View.GONE);
		
		btn_add_point.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the points screen with showBack true and a right-to-left slide.
					intent = new Intent(mActivity, Point.class);
					
					Bundle buddle = new Bundle();
					buddle.putBoolean("showBack", true);
					intent.putExtras(buddle);
					
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.right2left,R.anim.hold);
				}
			});
		
		btn_post.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				
				
				// Checks run in order: title, content, login, points. Each failure returns early,
				// and an empty title or empty content reopens the editor on that field.
				mTitle = title.getText().toString().trim();
				if(mTitle.length()<1)	
				{
					Toast.makeText(mActivity, "必须输入标题", Toast.LENGTH_SHORT).show();
					openQuestionEdit("title",false);
					return;
				}
				
				mContent = content.getText().toString().trim();
				if(mContent.length()<1)		
				{
					Toast.makeText(mActivity, "必须输入内容", Toast.LENGTH_SHORT).show();
					openQuestionEdit("content",false);
					return;
				}
				
				userPNo = appState.getPNo();
				
				if(userPNo<1)
				{
					Toast.makeText(mActivity, "必须登录才能提问，问题已缓存", Toast.LENGTH_SHORT).show();

					intent = new Intent(mActivity, Login.class);
					// The login result comes back to onActivityResult under RC_Login, which
					// reloads the balance.
					startActivityForResult(intent, RC_Login);
					return;
				}
				
				// CheckPoint shows its own dialog when the balance is short, so this branch only
				// stops the post.
				if(CheckPoint()==false){
					
					return;
				}
				
				{
					// The post itself goes through QuestionEdit with source "post"; its result
					// arrives under RC_Confirm.
					openQuestionEdit("post",false);
				}
			}
		});
		
		
		userPNo = appState.getPNo();
		if(userPNo<1)
		{
			SetUserInfo(false);
		}
		else
			SetUserInfo(true);
		
		return rootView;
	}
	
	private void openLogin() {
		// Launched without a request code, so the login result never reaches onActivityResult;
		// onResume re-reads the login state when the fragment comes back.
		Intent intent = new Intent(mActivity, Login.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivity(intent);
		mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	
	//source: "title", "content", "upload" or "post"
	private void openQuestionEdit(String source,boolean openSpeech) {
		// source tells QuestionEdit which field or action to open ("title", "content", "upload" or
		// "post"); every call returns under RC_Confirm.
		intent = new Intent(mActivity, QuestionEdit.class);
		
		Bundle buddle = new Bundle();
		buddle.putString("source", source);
		buddle.putBoolean("openSpeech", openSpeech);
		intent.putExtras(buddle);
		
		startActivityForResult(intent, RC_Confirm);
		mActivity.overridePendingTransition(R.anim.bottom2top,R.anim.hold);
	}
	
	private boolean mIsScrolling = false;
    private Handler scrollBottom = new Handler();
    /**
     * Waits 500 ms so the layout has been measured, then scrolls by content height minus viewport
     * height, floored at 0. For example, content 1200 and viewport 800 scroll by 400.
     */
    private void scrollBottom(){
        scrollBottom.postDelayed(new Runnable() {
            @Override
            public void run() {
            	int offset = llAllContent.getMeasuredHeight() - scroll.getHeight();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollBy(0, offset);
                mIsScrolling = false;
            }
        }, 500);
        
    }
    
	private void openConfirm() {
		// Passes the trimmed title and content, confirmType 1 and the user number; it uses the
		// same request code as the editor, so its result is handled the same way.
		Intent intent = new Intent(mActivity, QuestionPostConfirm.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", mTitle);
		bundle.putString("content", mContent);
		bundle.putInt("confirmType", 1);
		bundle.putInt("userPNo", userPNo);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Confirm);
	}
	
	private void SetUserInfo(boolean bLogined){
	}
	 
	/**
	 * Shows both cost and balance when the cost is known and the balance is 0 or more; otherwise
	 * the cost alone; otherwise a positive balance alone. For example, SpeedPoint 5 with nPoint -1
	 * shows only the cost. When no branch matches, the old text stays but is still made visible.
	 */
	private void SetRemark(int nPoint){
		if(SpeedPoint>0 && nPoint>=0)
			remark.setText(Html.fromHtml("咨询一次<font color=\"red\">" + SpeedPoint + "</font>积分,您有<font color=\"red\">" + nPoint  + "</font>积分"));
		else if(SpeedPoint>0)
			remark.setText(Html.fromHtml("咨询一次<font color=\"red\">" + SpeedPoint + "</font>积分"));
		else if(nPoint>0)
			remark.setText(Html.fromHtml("您有<font color=\"red\">" +  nPoint + "</font>积分"));
		
		remark.setVisibility(View.VISIBLE);
	}

	private void SetReamrk(){
		// Uses the cached balance, which is still -1 before user info arrives, so at that point
		// only the cost is shown.
		SetRemark(mAccountScore);
		
	}
	
	private boolean CheckPoint(){
		int point = mAccountScore;
		// A balance equal to the cost passes. For example, a balance of 3 against a cost of 5
		// fails, and the dialog ends with "(现有积分:3;提问需要5个积分)".
		if(point < SpeedPoint)
		{
			if(mScoreNotEnoughRemark.length()<1)
			{
				mScoreNotEnoughRemark = "您的积分不足，无法提问。请到“积分”处免费获取。";
			}
			showMessageBox("积分不足提示","" + mScoreNotEnoughRemark + "\n(现有积分:"+point+";提问需要" +SpeedPoint + "个积分)");
			return false;
		}
		return true;
	}
	
	private void showMessageBox(String title,String msg) {
		try {
			// The positive button opens the points screen and the negative button only closes the
			// dialog; any exception from building or showing it is swallowed.
			new AlertDialog.Builder(mActivity).setTitle(title)
					.setMessage(msg)
					.setPositiveButton("获取积分",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									intent = new Intent(mActivity, Point.class);
									
									Bundle buddle = new Bundle();
									buddle.putBoolean("showBack", true);
									intent.putExtras(buddle);
									
									startActivity(intent);
									mActivity.overridePendingTransition(R.anim.right2left,R.anim.hold);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
		} catch (Exception e1) {
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The draft is restored from preferences on every resume, before the activity null check
		// below.
		title.setText(sharePre.getString("Question_Title", ""));
		content.setText(sharePre.getString("Question_Content", ""));
		
		if(mActivity == null || mActivity.getApplicationContext() == null)
			return;
		
		appState = ((MyApp)mActivity.getApplicationContext());
		
		userPNo = appState.getPNo();
		if(userPNo<1)
		{
			SetUserInfo(false);
		}
		else
			SetUserInfo(true); 
		
		// A stored ask cost of 0 or less counts as unknown, so GetScore fetches it; otherwise the
		// success message is queued, and the handler runs it after onResume returns.
		int nAskScore = appState.getAskScore();
		if(nAskScore<=0)
		{
			GetScore ts = new GetScore();
			ts.start();
		}
		else
		{
			handler.sendEmptyMessage(MSG_GetScoreSucc);
		}
		
		
		// The balance is only loaded for a logged-in user.
		if(userPNo>0)
		{
			Thread t = new Thread(run_LoadUserInfo);
			t.start();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RC_Login)
		{
			if (resultCode == Activity.RESULT_OK) {
				// After a successful login the user number is read again; if it is still below 1
				// nothing is refreshed.
				if(mActivity == null || mActivity.getApplicationContext() == null)
					return;
				
				appState = ((MyApp)mActivity.getApplicationContext());
				userPNo = appState.getPNo();
				if(userPNo<1)	return;
				SetUserInfo(true); 
				
				Thread t = new Thread(run_LoadUserInfo);
				t.start();
			}
		}
		else if(requestCode == RC_Confirm)
		{
			if (resultCode == Activity.RESULT_OK) {
				// The listener reads the field text before the fields are cleared, so this order
				// must stay.
				if (mListener != null) {
					mListener.onPostQuestion(title.getText().toString(),
							content.getText().toString());
				}
				
				title.setText("");
				content.setText("");
			}
			
			isPosting = false;
		}
	}
	
	/**
	 * Asks before leaving; confirming finishes the host activity, cancelling only closes the
	 * dialog.
	 */
	protected void dialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("确定要退出咨询律师窗口吗？")
					.setTitle("提示")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									mActivity.finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
			builder.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	
	/**
	 * Worker threads send their results here, so view and field updates happen on the handler's
	 * thread. The dismiss after the switch runs for every message, including the ones with empty
	 * cases.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg){
			switch(msg.what)
			{
				
				case 	MSG_LoadUserInfoFail	:
					processDialog.dismiss();
					break;
					
				case MSG_LoadUserInfoSucc:
					UserInfo info = (UserInfo)msg.obj;
					int nPoint = info.getScore();
					mAccountScore = nPoint;
					SetRemark(nPoint);
					btn_add_point.setVisibility(View.VISIBLE);
					processDialog.dismiss();
					break;
					
				case MSG_GetScoreSucc:
					SpeedPoint =  appState.getAskScore();
					SetReamrk();
					break;
					
				case MSG_GetScoreFail:
					
					
					break;
					
				case MSG_ScrollBottom:
					
					break;
					
				case MSG_AddUserScoreSucc:
					Toast.makeText(mActivity, "成功增加"+ msg.obj + "个积分", Toast.LENGTH_SHORT).show();
					processDialog.show();
					
					Thread t = new Thread(run_LoadUserInfo);
					t.start();
					
					break;
					
				case MSG_AddUserScoreFail:
					Toast.makeText(mActivity, "增加积分失败", Toast.LENGTH_SHORT).show();
					processDialog.dismiss();
					break;
					
				case Msg_PostFail:
					isPosting = false;
					Toast.makeText(mActivity, "提交失败，请重试。", Toast.LENGTH_SHORT).show();
					break;
					
				case Msg_PostSucc:
					
					// The cost is subtracted from the local balance, then the host finishes with
					// RESULT_OK and the shared intent.
					mAccountScore = mAccountScore - SpeedPoint;
					Toast.makeText(
							mActivity,
							"提交成功，我们将尽快回复您的问题！您可在“我的问题”中查看回复结果",
							Toast.LENGTH_LONG).show();
					isPosting = false;
					mActivity.setResult(Activity.RESULT_OK,intent);
					mActivity.finish();
					
					break;
			}
			processDialog.dismiss();
		}
	};


	/**
	 * Reads the current userPNo, asks UserSystem for that user's info, and sends either the
	 * UserInfo or a failure message. An exception is only printed, so no message is sent in that
	 * case.
	 */
	Runnable run_LoadUserInfo = new Runnable(){
	 	@Override
	 	    public void run() {
	 		try {
	 			
	 			ResultData result = manUser.getUserInfo(userPNo);
	 			if(result.isSucc())
	 			{
	 				UserInfo info =(UserInfo) result.getData();
	 				
	 		        Message msg = new Message();
	 		        msg.obj = info;
	 		        msg.what = MSG_LoadUserInfoSucc;
	 		        handler.sendMessage(msg);
	 			}
	 			else
	 			{
	 				handler.sendEmptyMessage(MSG_LoadUserInfoFail);
	 			}
	            
	 	    }
	 		catch(Exception e)
	 		{
	 			e.printStackTrace();
	 		}
	         
	 	    }};
	 	    
	 /**
	  * Sets the text from saved history for item 111600 first, then fetches the current constant.
	  * On success it replaces the text with the parsed XML and saves it back on a
	  * SaveToHistoryThread. The field is written from this background thread.
	  */
	 Runnable loadScoreNotEnough = new Runnable(){
 	 	@Override
 	 	    public void run() {
 	 		try {
 	 			
 	 			mScoreNotEnoughRemark = toolSystem.getHistory(111600, 5000, (Context) mActivity);
 	 			ResultData rtData = toolSystem.GetConstContent(111600);
 	 			if(rtData.isSucc()){
 	 				mScoreNotEnoughRemark = toolSystem.readContentXML(rtData.getData().toString());
 	 				SaveToHistoryThread saveHistory = new SaveToHistoryThread(111600, 5000, mScoreNotEnoughRemark,(Context) mActivity);
					saveHistory.start();
 	 			}
 	 				
 	 			
 	 		}
 	 		catch(Exception e)
 	 		{
 	 			e.printStackTrace();
 	 		}
 	         
 	 	    }
	 } ;

	/**
	 * Needs at least four scores: entries 0 to 3 become the ask, recommend-download, register and
	 * call-lawyer scores in appState. A shorter array sends MSG_GetScoreFail, whose handler case
	 * does nothing.
	 */
	private class GetScore extends Thread {
	 	 
	 	public void run() {
	 		int[] arrayScore = toolSystem.getAllScore();
	 		if(arrayScore.length>3)
	 		{
	 			appState.setAskScore(arrayScore[0]);
	 			appState.setRecommendDownloadScore(arrayScore[1]);
	 			appState.setRegisterScore(arrayScore[2]); 
	 			appState.setCallLawyerScore(arrayScore[3]);
	 			handler.sendEmptyMessage(MSG_GetScoreSucc);
	 			return;
	 		}
	 		else
	 			handler.sendEmptyMessage(MSG_GetScoreFail);
	 	}
	};

}
