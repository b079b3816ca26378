/*
 * A support-library Fragment where a user drafts and submits an entrustment made of content, a
 * related question, an area and an image. Every input view opens the EntrustEdit activity for
 * result, passing a "source" tag plus the current question number and title. The fields shown here
 * are reloaded from the "WorkerRight" shared preferences on each resume. Background threads load
 * the user's info and the user's latest question, then send the results to the UI thread through
 * `handler` as message codes. An OK result from EntrustEdit notifies the host's RefreshListener
 * and clears the content field.
 */
package com.sydara.dgwq.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.EntrustEdit;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;

import java.util.ArrayList;

public class PostEntrust extends Fragment {
	/**
	 * Host activity seen as a RefreshListener; it stays null when the host does not implement the
	 * interface, so every use checks it first.
	 */
	private RefreshListener mListener;
	private EditText content;
	private Button btn_post;
	private Button btn_login;
	private TextView remark;
	private TextView userName;
	private TextView tvRelationQuestion;
	private TextView title_remark;  
	private Button list;
	private FragmentActivity mActivity;
	private MyApp appState;
	/**
	 * Account number taken from appState.getPNo(); throughout this class a value below 1 means the
	 * user is not logged in.
	 */
	private int userPNo = 0;
	private SharedPreferences sharePre;   
	private ScrollView scroll;
	private UserSystem manUser = new UserSystem();
	private ProgressDialog processDialog; 
	/**
	 * Holds -1 until run_LoadUserInfo succeeds, then the UserInfo score; Msg_PostSucc subtracts
	 * SpeedPoint from it.
	 */
	private int mAccountScore = -1;
	private String mTitle = "";  
	private String mContent = "";
	private final int RC_Login = 1;
	private final int RC_Confirm = 2;
	/**
	 * Msg_PostFail and Msg_PostSucc share the `what` space of `handler` with the MSG_ codes 2 to
	 * 9, so all these values must stay distinct.
	 */
	private final int Msg_PostFail = 0;
	private final int Msg_PostSucc = 1;
	private int SpeedPoint = 0; 
	/**
	 * Cleared when a post result arrives and on any RC_Confirm return, including a cancel.
	 */
	private boolean isPosting = false;
	private Intent intent;
	private String mScoreNotEnoughRemark = "";   
	private static final int MSG_AddUserScoreSucc = 2;
	private static final int MSG_AddUserScoreFail = 3;
	private static final int MSG_LoadUserInfoSucc = 4;
	private static final int MSG_LoadUserInfoFail = 8;
	private static final int MSG_GetScoreSucc = 5;
	private static final int MSG_GetScoreFail = 6;
	private static final int MSG_ScrollBottom = 7;
	private static final int MSG_RefreshQuestion = 9;
	private Handler scrollBottom = new Handler();
	private boolean mIsScrolling = false;
	private Bundle bundle;
	private LinearLayout llAllContent;
	/**
	 * A value of 0 means no related question; it is set either by setRelationQuestion or by
	 * run_GetLastQuestion, and is forwarded to EntrustEdit.
	 */
	private int mQuestionPNo = 0;
	private String mQuestionTitle = "";
	private ToolSystem toolSystem;
	private TextView tvArea;
	private TextView tvLocation;
	private TextView tvSelect;
	private ImageButton btnAudioContent;   
	private ImageView ivImage;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the cast fails the exception is swallowed and mListener stays null.
			mListener = (RefreshListener) activity;
		} catch (ClassCastException e) {
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState); 
		mActivity = this.getActivity();    
		toolSystem = new ToolSystem();
		appState = (MyApp) mActivity.getApplicationContext();
		// Mode 0 is Context.MODE_PRIVATE; EntrustEdit's saved values are read from this file in
		// onResume.
		sharePre = mActivity.getSharedPreferences("WorkerRight", 0);
		processDialog = new ProgressDialog(this.getActivity());
		processDialog.setMessage("正在处理中...");    
	}   
  
	public void setRelationQuestion(int questionPNo, String questionTitle, int userPNo){
		mQuestionPNo = questionPNo;   
		mQuestionTitle = questionTitle;
		this.userPNo = userPNo;  

		// No question given: load the user's latest one in the background
		if (mQuestionPNo < 1 && userPNo > 0)
		{ 
			// The lookup runs off the UI thread and reports back only through `handler` with
			// MSG_RefreshQuestion.
			Thread t = new Thread(run_GetLastQuestion);
			t.start();  
		} 
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		View rootView = inflater.inflate(R.layout.fragment_post_entrust,
				container, false);
		getArguments();
		llAllContent = (LinearLayout) rootView.findViewById(R.id.llAllContent);
		userName = (TextView) rootView.findViewById(R.id.userName);
		btn_post = (Button) rootView.findViewById(R.id.btn_post); 
		btn_login = (Button) rootView.findViewById(R.id.btn_login);  
		content = (EditText) rootView.findViewById(R.id.content);  
		scroll = (ScrollView) rootView.findViewById(R.id.scroll);  
		title_remark = (TextView) rootView.findViewById(R.id.title_remark);   
		btnAudioContent = (ImageButton) rootView.findViewById(R.id.btnAudioContent);  
		ivImage = (ImageView)rootView.findViewById(R.id.ivImage);   
		tvRelationQuestion = (TextView)rootView.findViewById(R.id.tvRelationQuestion);   
		tvSelect = (TextView)rootView.findViewById(R.id.tvSelect); 
		tvArea = (TextView)rootView.findViewById(R.id.tvArea);  
		tvLocation = (TextView)rootView.findViewById(R.id.tvLocation);  
		 
		// With long press off, the field is reached through its click listener, which opens
		// EntrustEdit instead of editing in place.
		content.setLongClickable(false); 
		
		btnAudioContent.setOnClickListener(new Button.OnClickListener(){   
			@Override
			public void onClick(View v) {   
				// The flag pairs select the editor's mode: speech input here, "upload" for the
				// image, and open-select-question for tvSelect.
				openEntrustEdit("content", true, false);   
			}    
		});   
		ivImage.setOnClickListener(new Button.OnClickListener(){   
			@Override
			public void onClick(View v) {   
				openEntrustEdit("upload", false, false);   
			}    
		});    
		tvSelect.setOnClickListener(new Button.OnClickListener(){   
			@Override
			public void onClick(View v) {
				// Picking a related question needs a logged-in account; otherwise only a toast is
				// shown.
				if (appState.getPNo() < 1)
				{
					Toast.makeText(mActivity, mActivity.getText(R.string.msg_entrust_select_question_no_login), Toast.LENGTH_SHORT).show();
				}
				else  
				{ 
					openEntrustEdit("content", false, true);
				} 
			}    
		});   
  
		if (title_remark != null)  
		{ 
			// String.format puts the red asterisk markup into the resource's placeholder, and
			// Html.fromHtml renders it as styled text.
			title_remark.setText(Html.fromHtml(String.format(getText(R.string.post_question_subject_remark).toString(), "<font color=\"red\">*</font> ")));
		} 
		tvLocation.setOnClickListener(new Button.OnClickListener() {
			@Override 
			public void onClick(View v) {
				openEntrustEdit("area", false, false);
			}
		});  
		content.setOnClickListener(new Button.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				openEntrustEdit("content", false, false); 
			}
		});  
		btn_login.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {   
				openLogin();
			} 
		}); 
		remark = (TextView) rootView.findViewById(R.id.remark);

		btn_post.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty content shows a toast and reopens the editor. Otherwise a logged-out user
				// goes to Login for RC_Login, and a logged-in one opens EntrustEdit with "post".
				mContent = content.getText().toString();
				if (mContent.length() < 1) {
					Toast.makeText(mActivity, "必须输入委托内容", Toast.LENGTH_SHORT).show();
					openEntrustEdit("content", false, false);
				} else {
					// The account number is read again here because the user may have logged in
					// since the view was created.
					userPNo = appState.getPNo();
					if (userPNo < 1) {
						Toast.makeText(mActivity,
								mActivity.getText(R.string.msg_entrust_no_login),
								Toast.LENGTH_SHORT).show();
						intent = new Intent(mActivity, Login.class);
						startActivityForResult(intent, RC_Login);
					} else {
						openEntrustEdit("post", false, false);
					}
				}
			}
		});

		// This only warns when the view is built; the post button repeats the login check.
		userPNo = appState.getPNo();
		if (userPNo < 1) {
			Toast.makeText(mActivity,
					getText(R.string.msg_entrust_no_login),
					Toast.LENGTH_SHORT).show();
		}
		return rootView;
	}
	
	private void openLogin()
	{
		// Unlike the post button's path, this starts Login without a request code, so
		// onActivityResult never reloads the user info for it.
		Intent intent = new Intent(mActivity, Login.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivity(intent);
		mActivity.overridePendingTransition(R.anim.right2left,
				R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	
	private void openEntrustEdit(String source, boolean openSpeech, boolean openSelectQuestion){
		// The Intent is kept in a field because Msg_PostSucc later hands it to setResult.
		intent = new Intent(mActivity, EntrustEdit.class);
		Bundle buddle = new Bundle();
		buddle.putString("source", source);
		buddle.putBoolean("openSpeech", openSpeech);
		buddle.putInt("questionPNo", mQuestionPNo);
		buddle.putString("questionTitle", mQuestionTitle);
		buddle.putBoolean("openSelectQuestion", openSelectQuestion);
		intent.putExtras(buddle);
		// The editor's answer comes back in onActivityResult under RC_Confirm.
		startActivityForResult(intent, RC_Confirm);
		mActivity.overridePendingTransition(R.anim.bottom2top, R.anim.hold);
	}
	  
	/**
	 * After 500 ms this scrolls by the content height minus the viewport height, clamped at 0.
	 * Example: content 1800 and viewport 1200 scroll 600, while content 900 scrolls 0.
	 */
	private void scrollBottom()
	{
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

	@Override
	public void onResume() {
		super.onResume();

		// The draft is reloaded on every resume, so values EntrustEdit stored in preferences
		// appear when it returns; missing keys give empty text.
		content.setText(sharePre.getString("Entrust_Content", ""));  
		tvRelationQuestion.setText(sharePre.getString("Entrust_Relation_QuestionTitle", ""));

		String areaName = sharePre.getString("Entrust_AreaName", "");
		// If no area was saved, the application's location address is shown instead.
		if (areaName.length() < 1) { 
			areaName = appState.getLocationAddress();   
		} 
		tvArea.setText(areaName);  
		appState = (MyApp) mActivity.getApplicationContext();  
	} 
	 
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User info is loaded only when Login returns RESULT_OK and appState then holds an account
		// number of 1 or more.
		if (requestCode == RC_Login) {
			if (resultCode == Activity.RESULT_OK) { 
				appState = (MyApp) mActivity.getApplicationContext();
				userPNo = appState.getPNo();
				if (userPNo > 0) {
					Thread t = new Thread(run_LoadUserInfo);
					t.start();
				}
			}
		} else if (requestCode == RC_Confirm){
			if (resultCode == Activity.RESULT_OK){
				if (mListener != null){
					// The content is read before it is cleared below; the first argument is always
					// an empty string.
					mListener.onPostQuestion("",content.getText().toString()); 
				}
				content.setText("");
			}
			isPosting = false;
		}
	}

	/**
	 * Asks before leaving; the positive button finishes the host activity, and any exception while
	 * building the dialog is only printed.
	 */
	protected void dialog(){
		try{  
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("确定要退出委托律师窗口吗？")
			.setTitle("提示")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mActivity.finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// Applies results of the background tasks on the UI thread
	private Handler handler = new Handler() {   
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {   
				case MSG_RefreshQuestion:  
					// mQuestionTitle was written by run_GetLastQuestion on its own thread before
					// this message was sent.
					tvRelationQuestion.setText(mQuestionTitle);
					break;
				case MSG_LoadUserInfoSucc: 
					UserInfo info = (UserInfo)msg.obj;
					int nPoint = info.getScore();
					mAccountScore = nPoint;
					processDialog.dismiss();  
					break; 
				case MSG_LoadUserInfoFail: 
					processDialog.dismiss();  
					break;
				case Msg_PostFail:
					isPosting = false; 
					Toast.makeText(mActivity, "提交失败，请重试。", Toast.LENGTH_SHORT).show();
					break;
				case Msg_PostSucc: 
					// Example: a score of 100 with SpeedPoint 0 stays 100.
					mAccountScore -= SpeedPoint; 
					Toast.makeText(mActivity, "提交成功，我们将尽快处理您的委托！您可在“我的委托”列表中查看结果", Toast.LENGTH_LONG).show();
					isPosting = false;
					// The result carries the Intent most recently built by openEntrustEdit.
					mActivity.setResult(Activity.RESULT_OK, intent);  
					mActivity.finish();
					break; 
			} 
			// This runs after every message code, including codes without a case above.
			processDialog.dismiss();
		} 
	};    
	
	Runnable run_LoadUserInfo = new Runnable() {
		@Override
		public void run() {
			try {  
				// An exception here is only printed, so no fail message reaches `handler` in that
				// case.
				ResultData result = manUser.getUserInfo(userPNo);
				if (result.isSucc()) {
					UserInfo info = (UserInfo)result.getData();         
					Message msg = new Message();
					msg.obj = info; 
					msg.what = MSG_LoadUserInfoSucc;
					handler.sendMessage(msg);
				}else {
					handler.sendEmptyMessage(MSG_LoadUserInfoFail);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
 
	Runnable run_GetLastQuestion = new Runnable() {
		@Override
		public void run() {
			try {
				QuestionSystem manQuestion = new QuestionSystem();
				ResultData result = manQuestion.getUserQuestionList(userPNo);
				if (result.isSucc()) {
					@SuppressWarnings("unchecked")
					ArrayList<QuestionItem> listQ = (ArrayList<QuestionItem>)result.getData(); 
					// A null or empty list leaves the question fields unchanged and sends nothing.
					if (listQ != null && listQ.size() > 0)
					{
						// The list's first element becomes the related question.
						QuestionItem item = listQ.get(0);
						mQuestionTitle = item.getTitle();
						mQuestionPNo = item.getPkid();
						handler.sendEmptyMessage(MSG_RefreshQuestion);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
}
