/*
 * Lets the user write a question with a title, a body and up to eight images, or edit an existing
 * one, and then hands it to a confirm screen for posting. Drafts are kept in SharedPreferences,
 * and bindImageList rebuilds the image list from them. Background threads compress, load or
 * download images, fetch the score and user info, and report back as messages to `handler` on the
 * main thread. All image list changes from worker threads go through `postImageListChange`, which
 * keeps `data_list` and `drr` in step. Posting needs a logged-in user and, for new questions only,
 * an account score at least equal to the per-question cost.
 */
package com.sydara.dgwq.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.ImageResultList;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.Point;
import com.sydara.dgwq.activitys.QuestionPostConfirm;
import com.sydara.dgwq.activitys.SelectPicPopupWindow;
import com.sydara.dgwq.listener.ListActionListener;
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.ImageUploadItem;
import com.sydara.dgwq.util.QuestionAllData;
import com.sydara.dgwq.util.QuestionData;
import com.sydara.dgwq.util.QuestionImageItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.ImageSelectResultAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker threads reach back into the fragment only through the inner `handler`. The handler is
 * created on the main thread, so its messages run there.
 */
@SuppressLint("HandlerLeak")
public class AddQuestion extends Fragment implements RecognizerDialogListener,ListActionListener {
	/**
	 * Holds one entry per selected image, with the original path and its compressed copy. The list
	 * is synchronized because LoadImageThread iterates it off the main thread while the main
	 * thread adds to it.
	 */
	public List<ImageUploadItem> data_list;
	private ImageSelectResultAdapter adapter; // 自定义的适配器
	private GridView noScrollgridview; // 九宫格控件
	private UserSystem manUser=new UserSystem();
	private MyApp appState;
	private int userPNo=0;
	private EditText title, content;
	private ImageButton btnAudio,btnAudioContent;
	private TextView userName, tvTitle, tvContent, remark,AlertContent,title_remark;
	private Button btn_image, btn_post, btn_add_point;
	private ScrollView scroll;
	private ImageView ivImage;
	private TextView tvImagePrivate;
	private LinearLayout llEdit,llAllContent,llImageLoading;
	private QuestionData questionData ;
	private Intent intent;
	private RefreshListener mListener;
	private List<QuestionImageItem> listImage;
	private Bundle bundle;
	private FragmentActivity mActivity;
	private Button btnPost, btnCancel;
	/**
	 * Stays -1 until user info loads. Until then CheckPoint fails for any non-negative cost: for
	 * example -1 < 5 shows the not-enough-score dialog.
	 */
	private int mAccountScore = -1;
	private String mTitle = "", mContent = "";
	/**
	 * Request codes for startActivityForResult. Each one is matched to a case in onActivityResult.
	 */
	private final int RC_Login = 1, RC_Confirm = 2, RC_Speed_Title = 3, RC_Speed_Content = 4,
			RC_Upload_Image = 5, RC_View_Image = 6;
	/**
	 * The `Msg_` and `MSG_` codes share one handler, so all their values must differ. Together
	 * they use -1 and 0 through 14.
	 */
	private final int Msg_PostFail = 0, Msg_PostSucc = 1, Msg_BindData=12,Msg_Error=-1,
			Msg_GetImageListSucc=13,Msg_GetImageListFail=14;
	private SharedPreferences sharePre;
	/**
	 * Score cost of asking one question. It starts at 5 and is replaced by
	 * `appState.getAskScore()` when MSG_GetScoreSucc arrives.
	 */
	private int SpeedPoint = 5;
	private ToolSystem toolSystem;
	private boolean isPosting = false;
	private String mScoreNotEnoughRemark="";
	private Handler scrollBottom = new Handler();
	private boolean mIsScrolling = false;
	private ProgressDialog processDialog;
	private ImageUploadItem mCurrentItem;
	private RecognizerDialog isrDialog=null;
	/**
	 * Upper bound used by the picker, by the "full" check in openLoadImage and by the grid height
	 * calculation.
	 */
	private int maxImageCount=8;
	private final int MSG_AddUserScoreSucc = 2, MSG_AddUserScoreFail = 3,
			MSG_LoadUserInfoSucc = 4, MSG_GetScoreSucc = 5, MSG_GetScoreFail = 6,
			MSG_ScrollBottom = 7;
	private final int MSG_LoadUserInfoFail=8,MSG_ImageLoadComplete=9,
			MSG_ImageLoadZoomFail=10,MSG_ImageLoadExist=11;
	/**
	 * 0 means a new question, and a positive value is the number of the question being edited. It
	 * also suffixes the draft keys and lets posting skip the score check.
	 */
	private int mPNo=0;
	/**
	 * Read in onCreateView, so setQuestionTypeID must be called before the view is created for the
	 * alert text to change.
	 */
	private int mQuestionTypeID=-1;
	private QuestionSystem questionSystem=new QuestionSystem();
	/**
	 * Original paths of the selected images, in the same order as `data_list`. The picker and the
	 * viewer receive it and the viewer sends back an edited copy.
	 */
	private List<String> drr = new ArrayList<String>();
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	    try {
	        mListener = (RefreshListener) activity;
	    } catch (ClassCastException e) {
	        // 宿主 Activity 未实现 RefreshListener
	    }
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity=this.getActivity();
		toolSystem = new ToolSystem();
		appState = ((MyApp) mActivity.getApplication());
		sharePre = mActivity.getSharedPreferences("WorkerRight",
				Activity.MODE_PRIVATE);
		processDialog = new ProgressDialog(this.getActivity());
		processDialog.setMessage("正在处理中...");
		// Synchronized because LoadImageThread reads it while the main thread writes it.
		data_list=Collections.synchronizedList(new ArrayList<ImageUploadItem>());
		isrDialog= new RecognizerDialog(mActivity, mInitListener);
		isrDialog.setListener(this);
		Util.SetSpeechParameter(isrDialog);
		if(MainTab.constList!= null && MainTab.constList.size()> 0){
			for(ConstContentItem citem: MainTab.constList){
				if(citem.getPNo()==111600){
					mScoreNotEnoughRemark=citem.getContent();
					break;
				}
			}
		}else {
			Thread tHelp = new Thread(loadScoreNotEnough);
			tHelp.start();
		}
		if(appState.getPNo() < 1){
			Toast.makeText(mActivity, "必须登录才能提问", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_question,
				container, false);
		// A "PNo" argument switches the screen to edit mode before the draft keys are built below.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPNo=bundle.getInt("PNo");
		}
		llAllContent = (LinearLayout) rootView.findViewById(R.id.llAllContent);
		btn_post= (Button) rootView.findViewById(R.id.btn_post);
		btn_add_point= (Button)rootView.findViewById(R.id.btn_add_point);
		btn_image = (Button) rootView.findViewById(R.id.btn_image);
		content = (EditText) rootView.findViewById(R.id.content);		
		title = (EditText) rootView.findViewById(R.id.subject);
		scroll = (ScrollView) rootView.findViewById(R.id.scroll);
		title_remark= (TextView) rootView.findViewById(R.id.title_remark);
		btnAudio  = (ImageButton) rootView.findViewById(R.id.btnAudio);
		btnAudioContent  = (ImageButton) rootView.findViewById(R.id.btnAudioContent);
		ivImage = (ImageView) rootView.findViewById(R.id.ivImage);
		tvImagePrivate= (TextView) rootView.findViewById(R.id.tvImagePrivate);
		llImageLoading= (LinearLayout) rootView.findViewById(R.id.llImageLoading);
		AlertContent=(TextView)rootView.findViewById(R.id.AlertContent);
		
		noScrollgridview = (GridView) rootView.findViewById(R.id.noScrollgridview);
		noScrollgridview.setSelector(new ColorDrawable(0));
		adapter = new ImageSelectResultAdapter(mActivity,data_list);
		adapter.setMaxCount(maxImageCount);
		// Only takes effect if setQuestionTypeID was called before this point.
		if(mQuestionTypeID == 1){
			AlertContent.setText(this.getText(R.string.nszgh_gsts_gszx_alert));
		}
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// A position equal to the list size is the cell after the last image, which opens
				// the picker. Any other position opens the viewer at that index with the current
				// `drr`.
				if (arg2 == data_list.size()) {
					openLoadImage();
				} else {
					Intent intent = new Intent(mActivity,ImageResultList.class);
					Bundle b = new Bundle();
					b.putInt("ID",arg2);
					b.putBoolean("onlyView", false);
					b.putParcelableArrayList("drr", (ArrayList) drr);
					intent.putExtras(b);
					startActivityForResult(intent,RC_View_Image);
				}
			}
		});

		
		// Draft keys get the question number as a suffix when editing. For example, question 42
		// uses "Question_Title42", while a new question uses "Question_Title", so each edit keeps
		// its own draft.
		String sub = "";
		if (mPNo > 0) {
			sub = String.valueOf(mPNo);
		}
		mTitle = sharePre.getString("Question_Title" + sub, "");
		mContent = sharePre.getString("Question_Content" + sub, "");
		title.setText(mTitle);
		content.setText(mContent);
		String imageList=sharePre.getString("Question_Image"+sub,"");
		bindImageList(imageList);
		
		// Focusing the title first matters because onResult inserts recognized text into whichever
		// field has focus.
		btnAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				title.requestFocus();
				showIsrDialog();
			}
		});
		
		btnAudioContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.requestFocus();
				showIsrDialog();
			}
		});
		
		
		btn_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLoadImage();
			}
		});
		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLoadImage();
			}
		});
		btn_add_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(mActivity, Point.class);
				Bundle buddle = new Bundle();
				buddle.putBoolean("showBack", true);
				intent.putExtras(buddle);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);

			}
		});
		// Checks run in this order: title, content, login, pending post, then score. A failed
		// login check sends the user to Login, and the typed text stays in the fields.
		btn_post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mTitle = title.getText().toString().trim();
				if (mTitle.length() < 1) {
					title.requestFocus();
					Toast.makeText(mActivity, "必须输入标题", Toast.LENGTH_SHORT).show();
					return;
				}
				mContent = content.getText().toString().trim();
				if (mContent.length() < 1) {
					content.requestFocus();
					Toast.makeText(mActivity, "必须输入内容", Toast.LENGTH_SHORT).show();
					return;
				}
				userPNo=appState.getPNo();
				if(userPNo < 1){
					Toast.makeText(mActivity, "必须登录才能提问。提问内容会保留，请不用担心", Toast.LENGTH_LONG).show();
					intent = new Intent(mActivity, Login.class);
					startActivityForResult(intent,RC_Login);
					return;
				}
				if(isPosting){
					Toast.makeText(mActivity, "正在处理之前的提交，请稍后再提交", Toast.LENGTH_SHORT).show();
					return;
				}
				// Edits of an existing question (mPNo >= 1) skip the score check and go straight
				// to the confirm screen.
				if(mPNo>=1 || CheckPoint()){
					openConfirm();
				}
			}
		});
		if (title_remark != null) {
			// Fills the string resource's format placeholder with a red asterisk, rendered as
			// HTML.
			title_remark.setText(Html.fromHtml(String.format(
					getText(R.string.post_question_subject_remark).toString(),"<font color=\"red\">*</font> ")));
		}
		remark = (TextView) rootView.findViewById(R.id.remark);
		remark.setVisibility(View.GONE);
		userPNo = appState.getPNo();
		if(userPNo < 1){
			Toast.makeText(mActivity, "必须登录才能提问", Toast.LENGTH_SHORT).show();
			SetUserInfo(false);
		}else SetUserInfo(true);
		// In edit mode the question is fetched in the background. The spinner shown here is
		// dismissed by the first handler message that follows.
		if(mPNo>0){
			processDialog.show();
			Thread thread = new Thread(run_GetData);
			thread.start();
		}
		return rootView;
	}
	
	public void setQuestionTypeID(int questionTypeID){
		mQuestionTypeID = questionTypeID;
	}
	
	/**
	 * Needs onCreate to have run because it uses `processDialog`. The result arrives as
	 * Msg_BindData, or as Msg_Error on failure.
	 */
	public void loadQuestion(int questionPNo){
		mPNo = questionPNo;
		processDialog.show();
		Thread thread = new Thread(run_GetData);
		thread.start();
	}
	
	/**
	 * Does the same as the draft restore in onCreateView and needs the views to exist. The current
	 * `mPNo` picks which draft is read.
	 */
	public void loadCache(){
		String sub = "";
		if (mPNo > 0) {
			sub = String.valueOf(mPNo);
		}
		mTitle = sharePre.getString("Question_Title" + sub, "");
		mContent = sharePre.getString("Question_Content" + sub, "");
		title.setText(mTitle);
		content.setText(mContent);
		String imageList=sharePre.getString("Question_Image"+sub,"");
		bindImageList(imageList);
	}
	
	/**
	 * Does not choose a target field. Recognized text goes to the focused field in onResult, so
	 * callers focus the field first.
	 */
	public void showIsrDialog(){
		isrDialog.show();
	    Toast t=Toast.makeText(mActivity, getText(R.string.msg_start_speed), Toast.LENGTH_SHORT);
		t.show();
	}
	
	/**
	 * Checks the limit against `drr`. It passes the current selection so the picker knows what is
	 * already chosen, and the chosen paths come back under RC_Upload_Image.
	 */
	private void openLoadImage(){
		if(drr.size()>=maxImageCount){
			Toast.makeText(mActivity, String.format(mActivity.getText(R.string.msg_max_upload).toString(), maxImageCount), Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intentPic = new Intent(mActivity,
					SelectPicPopupWindow.class);
			Bundle b = new Bundle();
			b.putInt("MaxSelectCount", maxImageCount);
			b.putParcelableArrayList("images", (ArrayList) drr);
			intentPic.putExtras(b);
			startActivityForResult(intentPic, RC_Upload_Image);
		}
	}
	
	/**
	 * Waits 400 ms so that layout has measured the content. The offset is content height minus
	 * viewport height, clamped at 0: for example 1500 − 1000 scrolls down 500.
	 */
	private void scrollBottom() {
		scrollBottom.postDelayed(new Runnable() {
			@Override
			public void run() {
				int offset = llAllContent.getMeasuredHeight()
						- scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollBy(0, offset);
				mIsScrolling = false;
			}
		}, 400);
	}

	/**
	 * Uses `mTitle`/`mContent` as trimmed by the post button. The confirm screen's outcome returns
	 * as RC_Confirm.
	 */
	private void openConfirm() {
		userPNo = appState.getPNo();
		Intent intent = new Intent(mActivity,QuestionPostConfirm.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", mPNo);
		bundle.putString("title", mTitle);
		bundle.putString("content", mContent);
		bundle.putInt("confirmType", 1);
		bundle.putInt("userPNo", userPNo);
		bundle.putInt("questionTypeID", mQuestionTypeID);
		bundle.putParcelableArrayList("images",(ArrayList) getUploadFiles());
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Confirm);
		mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/**
	 * Items with an upload result ID above 0 already exist on the server, for example images
	 * loaded while editing, so they send their original file. New items send their compressed
	 * copy.
	 */
	private List<String> getUploadFiles(){
		List<String> files=new ArrayList<String>();
		if(data_list!=null && data_list.size()>0){
			for(ImageUploadItem item:data_list){
				if(item.getUploadResultID()>0){
					files.add(item.getFileName());
				}else{
					files.add(item.getZoomFileName());
				}
			}
		}
		return files;
	}
	
	private void SetUserInfo(boolean bLogined) {
	}

	/**
	 * Builds the cost/score line from three cases. With cost 5 and score 12 it shows both numbers.
	 * With score -1 (unknown) it shows only the cost. With cost 0 and a positive score it shows
	 * only the score. The view is made visible even when no case matched.
	 */
	private void SetRemark(int nPoint) {
		if (SpeedPoint > 0 && nPoint >= 0) {
			remark.setText(Html.fromHtml("咨询一次<font color=\"red\">" + SpeedPoint
					+ "</font>积分,您有<font color=\"red\">"
					+ nPoint + "</font>积分"));
		} else if (SpeedPoint > 0) {
			remark.setText(Html.fromHtml("咨询一次<font color=\"red\">" + SpeedPoint
					+ "</font>积分"));
		} else if (nPoint > 0) {
			remark.setText(Html.fromHtml("您有<font color=\"red\">" + nPoint
					+ "</font>积分"));
		}
		remark.setVisibility(View.VISIBLE);
	}

	private void SetReamrk() {
		SetRemark(mAccountScore);
	}

	/**
	 * Compares the loaded score with the cost. With score 3 and cost 5, the dialog appends
	 * "(现有积分:3;提问需要5个积分)" and the method returns false. A built-in text is used when no remark was
	 * loaded.
	 */
	private boolean CheckPoint() {
		int point = mAccountScore;
		if (point < SpeedPoint) {
			if(mScoreNotEnoughRemark.length()<1){
				mScoreNotEnoughRemark="您的积分不足，无法提问。请到“积分”处免费获取。";
			}
			showMessageBox("积分不足提示", mScoreNotEnoughRemark+"\n(现有积分:"
					+ point + ";提问需要" + SpeedPoint + "个积分)");
			return false;
		}
		return true;
	}

	/**
	 * The positive button opens the Point screen and the negative button only closes the dialog.
	 * Any exception while building or showing the dialog is dropped.
	 */
	private void showMessageBox(String title, String msg) {
		try {
			new AlertDialog.Builder(mActivity)
					.setTitle(title)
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
									mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
		} catch (Exception ess) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		appState = ((MyApp) mActivity.getApplication());
		userPNo = appState.getPNo();
		SetUserInfo(userPNo > 0);
		int nAskScore = appState.getAskScore();
		if (nAskScore <= 0) {
			GetScore ts = new GetScore();
			ts.start();
		} else
			handler.sendEmptyMessage(MSG_GetScoreSucc);
		if (userPNo > 0) {
			Thread t = new Thread(run_LoadUserInfo);
			t.start();
		}
		if(adapter!=null)adapter.notifyDataSetChanged();
		StatService.onResume(this);
	}

	/**
	 * Runs on a worker thread. It reports the user's score as MSG_LoadUserInfoSucc, which sets
	 * `mAccountScore`, or reports MSG_LoadUserInfoFail. Exceptions are only printed.
	 */
	Runnable run_LoadUserInfo = new Runnable() {
		@Override
		public void run() {
			try {
				ResultData result = manUser.getUserInfo(userPNo);
				if (result.isSucc()) {
					UserInfo info = (UserInfo) result.getData();
					Message msg = new Message();
					msg.obj = info;
					msg.what = MSG_LoadUserInfoSucc;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(MSG_LoadUserInfoFail);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RC_Login:
			if (resultCode == Activity.RESULT_OK) {
				appState=((MyApp)mActivity.getApplication());
				userPNo = appState.getPNo();
				if (userPNo > 0) {
					SetUserInfo(true);
					Thread t = new Thread(run_LoadUserInfo);
					t.start();
				}
			}
			break;
		// On success the listener is told and the images, fields and draft are cleared.
		// `isPosting` is reset whatever the result.
		case RC_Confirm:
			if (resultCode == Activity.RESULT_OK) {
				if(mListener!=null)
					mListener.onPostQuestion(title.getText().toString(), content.getText().toString());
				data_list.clear();
				drr.clear();
				// Called after the lists are cleared, so the saved image JSON is also empty.
				saveQuestionCache("", "");
				title.setText("");
				content.setText("");
				setImageListVisible();
			}
			isPosting=false;
			break;
		// These two codes read the platform recognizer's result extra and append the top match to
		// the field.
		case RC_Speed_Title:
			if (resultCode == Activity.RESULT_OK && data != null) {
				ArrayList<String> text = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				title.setText(title.getText() + text.get(0));
			}
			break;
		case RC_Speed_Content:
			if (resultCode == Activity.RESULT_OK && data != null) {
				ArrayList<String> text = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				content.setText(content.getText() + text.get(0));
			}
			break;
		// The picker returns its paths joined by "||". They are compressed and added in
		// LoadImageThread.
		case RC_Upload_Image:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String paths=data.getStringExtra("photo_path");
				processDialog.show();
				LoadImageThread tLoad=new LoadImageThread(paths);
				tLoad.start();
				
			}
			break;
		case RC_View_Image:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The viewer returns the paths that remain. Every item whose original path is no
				// longer in the list (compared case-insensitively) is removed from `data_list`.
				drr = (List) data.getExtras().getParcelableArrayList("drr");
				if(drr!=null){
					//删除已经删除的图片
					if(data_list.size()>0){
						List<ImageUploadItem> lDel=new ArrayList<ImageUploadItem>();
						for(ImageUploadItem item:data_list){
							String fileName=item.getFileName();
							boolean finded=false;
							for(String f:drr){
								if(f.equalsIgnoreCase(fileName)){
									finded=true;
								}								
							}
							if(!finded)lDel.add(item);
						}
						if(lDel.size()>0){
							data_list.removeAll(lDel);
							setImageListVisible();
						}
					}
					if(adapter!=null)adapter.notifyDataSetChanged();
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Splits the joined paths, for example "a.jpg||b.jpg" becomes two paths, and skips empty parts
	 * and paths already in `data_list`. It compresses each new image and hands it to the main
	 * thread. One MSG_ImageLoadComplete follows the whole batch.
	 */
	private class LoadImageThread extends Thread{
		private String paths;
		
		public LoadImageThread(String paths){
			this.paths=paths;
		}
		public void run(){
			if(paths==null || paths.length()<1)return;
			String[] aPath=paths.split("\\|\\|");
			for(String imagePath:aPath){
				if(imagePath.length()>=1){
					//压缩处理
					boolean exist=false;
					// Iterating a synchronized list needs its lock held, or a concurrent add from
					// the main thread could break the loop.
					synchronized(data_list){
						for(ImageUploadItem item:data_list){
							if(item.getFileName().equalsIgnoreCase(imagePath)){
								exist=true;
								break;
							}
						}
					}
					if(!exist){
						String newFile = zoomImage(imagePath);
						// An empty name means compression failed. A toast is sent and the
						// remaining paths still get processed.
						if(newFile.length()<1){
							handler.sendEmptyMessage(MSG_ImageLoadZoomFail);
							continue;
						}
						ImageUploadItem newItem=new ImageUploadItem();
						newItem.setFileName(imagePath);
						newItem.setZoomFileName(newFile);
						newItem.setBmp(BitmapTool.getLoacalBitmap(newFile));
						postImageListChange(false, newItem, imagePath);
					}
				}
			}
			handler.sendEmptyMessage(MSG_ImageLoadComplete);
		}
	}
		
	/**
	 * Writes a resized copy into the external cache folder as "<current millis>.<ext>", or with no
	 * extension if the source has none. It returns "" if saving fails or on OutOfMemoryError or
	 * IOException.
	 */
	private String zoomImage(String fileName){
		String s="";
		try{
			Bitmap bp =Bimp.revitionImageSize(fileName);
			String onlyFileName=System.currentTimeMillis()+"";
			String extName=Util.getExtensionName(fileName);
			if(extName.length()>0)onlyFileName=onlyFileName+"."+extName;
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/appdev/dgwq/cache/";
			File file=new File(path);
			if (!file.exists()){//判断文件夹是否存在
				file.mkdirs();//创建文件夹
			}
			s = path+onlyFileName;
			if(!BitmapTool.saveBitmap(bp,s)){
				s="";
			}
		}catch(OutOfMemoryError ex){
			ex.printStackTrace();
			s="";
		}catch(IOException exio){
			exio.printStackTrace();
			s="";
		}
		return s;
	}
	
	/**
	 * Saves whatever the fields currently hold, together with the current images.
	 */
	public void saveQuestionCache(){
		saveQuestionCache(title.getText().toString(),content.getText().toString());
	}
	
	/**
	 * First takes the cached text, then replaces it with the server's copy and stores that copy
	 * back in history on another thread. If the fetch fails, the cached text is kept.
	 */
	Runnable loadScoreNotEnough=new Runnable() {
		@Override
		public void run() {
			try {
				mScoreNotEnoughRemark=toolSystem.getHistory(111600, 5000,mActivity);
				ResultData data = toolSystem.GetConstContent(111600);
				if (data.isSucc()) {
					mScoreNotEnoughRemark=toolSystem.readContentXML(data.getData().toString());
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(111600, 5000,mScoreNotEnoughRemark,mActivity);
					saveHistory.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Every message ends in `processDialog.dismiss()`. This is how spinners shown before starting
	 * a worker are closed, whatever message that worker sends.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_AddUserScoreSucc:
				Toast.makeText(mActivity, "成功增加" + msg.obj + "个积分",
						Toast.LENGTH_SHORT).show();
				Thread t = new Thread(run_LoadUserInfo);
				t.start();
				break;
			case MSG_AddUserScoreFail:
				Toast.makeText(mActivity, "增加积分失败", Toast.LENGTH_SHORT).show();
				break;
			case MSG_LoadUserInfoSucc:
				UserInfo info = ((UserInfo) msg.obj);
				int nPoint = info.getScore();
				mAccountScore = nPoint;
				SetRemark(nPoint);
				btn_add_point.setVisibility(View.VISIBLE);
				break;
			case MSG_GetScoreSucc:
				SpeedPoint = appState.getAskScore();
				SetReamrk();
				break;
			case MSG_GetScoreFail:
				Toast.makeText(mActivity, "查询用户积分失败！",
						Toast.LENGTH_LONG).show();
				break;
			case MSG_LoadUserInfoFail:
				Toast.makeText(mActivity, "获取积分失败，请重试",
						Toast.LENGTH_LONG).show();
				break;
			// The draft is auto-saved only for new questions. Edits are not written to their cache
			// here.
			case MSG_ImageLoadComplete:
				setImageListVisible();
				adapter.notifyDataSetChanged();
				if(mPNo<1)saveQuestionCache(title.getText().toString(), content.getText().toString());
				break;
			case MSG_ImageLoadZoomFail:
				Toast.makeText(mActivity, "成生图片缩略图失败",
						Toast.LENGTH_SHORT).show();
				break;
			case Msg_PostFail:
				isPosting=false;
				Toast.makeText(mActivity, "提交失败，请重试。", Toast.LENGTH_SHORT).show();
				break;
			// Deducts the cost from the local score and finishes the host with RESULT_OK.
			case Msg_PostSucc:
				mAccountScore -= SpeedPoint;
				Toast.makeText(mActivity, "提交成功。回复后系统将会提醒您，您可在“我的问题”中查看回复结果",
						Toast.LENGTH_LONG).show();
				isPosting = false;
				mActivity.setResult(Activity.RESULT_OK, intent);
				mActivity.finish();
				break;	
			case Msg_Error:
				Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			// Fills the fields from the fetched question. It starts the image thread only when the
			// question reports at least one image.
			case Msg_BindData:
				if(questionData!=null){
					title.setText(questionData.getTitle());
					content.setText(questionData.getContent());
					if(questionData.getImageCount()>0){
						llImageLoading.setVisibility(View.VISIBLE);
						//异步下载图片
						GetQuestionImageListThread tImage=new GetQuestionImageListThread(mPNo);
						tImage.start();
						
					}
				}
				break;
			case Msg_GetImageListSucc:
				llImageLoading.setVisibility(View.GONE);
				setImageListVisible();
				if(adapter!=null)adapter.notifyDataSetChanged();
				break;
			case Msg_GetImageListFail:
				llImageLoading.setVisibility(View.GONE);
				Toast.makeText(mActivity, "获取图片信息失败", Toast.LENGTH_SHORT).show();
				break;
			}
			processDialog.dismiss();
		}
	};

	/**
	 * Expects at least four scores in fixed order: ask, recommend-download, register and
	 * call-lawyer. Fewer than four sends MSG_GetScoreFail.
	 */
	private class GetScore extends Thread {
		public void run() {
			int[] scores = toolSystem.getAllScore();
			if (scores.length > 3) {
				appState.setAskScore(scores[0]);
				appState.setRecommendDownloadScore(scores[1]);
				appState.setRegisterScore(scores[2]);
				appState.setCallLawyerScore(scores[3]);
				handler.sendEmptyMessage(MSG_GetScoreSucc);
			} else {
				handler.sendEmptyMessage(MSG_GetScoreFail);
			}
		}
	}

	/**
	 * Asks for confirmation before finishing the host activity. Any exception while showing the
	 * dialog is only printed.
	 */
	protected void dialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("确定要退出咨询律师窗口吗？").setTitle("提示")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							mActivity.finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * Writes title, content and image list under keys suffixed by `mPNo`. Images are stored as
	 * {"items":[{filename,status,resultid,zoomfilename}]}. When there are no images an empty
	 * string is stored, so bindImageList returns without parsing. `commit` writes synchronously.
	 */
	public void saveQuestionCache(String title,String content){
		SharedPreferences.Editor sharedata = mActivity.getSharedPreferences("WorkerRight",
				Activity.MODE_PRIVATE).edit();
		String sub="";
		if(mPNo>0)sub=String.valueOf(mPNo);
		sharedata.putString("Question_Title"+sub, title);
		sharedata.putString("Question_Content"+sub, content);
		String strList="";
		
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject jitem;
			for(ImageUploadItem item:data_list){
				jitem = new JSONObject();
				jitem.put("filename", item.getFileName());
				jitem.put("status", item.getStatus());
				jitem.put("resultid",item.getUploadResultID()); 
				jitem.put("zoomfilename",item.getZoomFileName());
				jsonArray.put(jitem);
			}
			if(jsonArray.length()>0){
				jsonObject.put("items", jsonArray);
				strList=jsonObject.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sharedata.putString("Question_Image"+sub, strList);
		sharedata.commit();
	}
	
	/**
	 * Clears both lists first, so empty or null input leaves no images. An entry is restored only
	 * when both its original and compressed files still exist. A JSON error stops parsing, and
	 * entries added before it stay.
	 */
	private void bindImageList(String josn){
		drr.clear();
		data_list.clear();
		adapter.notifyDataSetChanged();
		setImageListVisible();
		if(josn==null||josn.trim().length()<1)return;
		try {
			JSONObject jsonObject = new JSONObject(josn);
			JSONArray array = jsonObject.getJSONArray("items");
			JSONObject item;
			for(int index=0;index<array.length();index++){
				item=array.getJSONObject(index);
				ImageUploadItem image=new ImageUploadItem();
				String fileName=item.getString("filename");
				String zoomfileName=item.getString("zoomfilename");
				image.setFileName(fileName);
				image.setZoomFileName(zoomfileName);
				image.setStatus(item.getInt("status"));
				image.setUploadResultID(item.getInt("resultid"));
				image.setBmp(BitmapTool.getLoacalBitmap(zoomfileName));
				File f=new File(fileName);
				File fz=new File(zoomfileName);
				if(f.exists()&&fz.exists()){
					data_list.add(image);
					drr.add(fileName);
				}
			}
			adapter.notifyDataSetChanged();
			setImageListVisible();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sizes the grid to rows of four cells, 72 dp each, counting the extra "add" cell while under
	 * the limit. For example, 5 images make 6 cells, which is 2 rows or 144 dp, and 8 images make
	 * 8 cells, also 2 rows.
	 */
	private void setImageListVisible(){
		if(data_list.size()>0){
			noScrollgridview.setVisibility(View.VISIBLE);
			int lineHeight=Util.dip2px(mActivity, 72f);
			ViewGroup.LayoutParams params = noScrollgridview.getLayoutParams();
			int itemCount=0;
			if(data_list.size()<maxImageCount){
				itemCount=data_list.size()+1;
			}else itemCount=data_list.size();
			int temp = itemCount % 4;
			params.height = (temp == 0 ? (itemCount / 4) : ((itemCount / 4) + 1))
					* lineHeight;
			noScrollgridview.setLayoutParams(params);
		}
		else{
			noScrollgridview.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onError(SpeechError arg0) {
		if(arg0.getErrorCode()==20006){
			Util.showInstalledAppDetails(mActivity, mActivity.getPackageName());
			Toast.makeText(mActivity, getText(R.string.msg_record_fail), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		String text = Util.parseGrammarResult(results.getResultString());
		if(content.isFocused()){
			int cursor = content.getSelectionStart();
			content.getText().insert(cursor, text);
		}
		else if(title.isFocused()){
			int cursor = title.getSelectionStart();
			title.getText().insert(cursor, text);
		}
	}
	
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
		}
	};
	
	
	@Override
	public void onDelete(Object obj) {
		if(obj!=null){
			int pos=(int)obj;
			mCurrentItem=data_list.get(pos);
			data_list.remove(mCurrentItem);
			drr.remove(mCurrentItem.getFileName());
			mCurrentItem=null;
			setUploadImageButtonText();
			setImageListVisible();
		}
	}
	
	/**
	 * Posts the change to the main thread, so the adapter only sees `data_list` change where it is
	 * drawn. `clear` empties both lists before the optional add, which keeps `drr` aligned with
	 * `data_list`.
	 */
	private void postImageListChange(final boolean clear, final ImageUploadItem item, final String file){
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(clear){
					data_list.clear();
					drr.clear();
				}
				if(item!=null){
					data_list.add(item);
					drr.add(file);
				}
				if(adapter!=null)adapter.notifyDataSetChanged();
			}
		});
	}
	
	private void setUploadImageButtonText(){
		// Appends the count when images exist. For example, 3 images give the label followed by
		// "(3)".
		btn_image.setText(getText(R.string.button_upload_image)+(data_list.size()>0?"("+data_list.size()+")":""));
	}
	
	/**
	 * Does the same pruning as the RC_View_Image case: items whose path is missing from `drr` are
	 * removed before the adapter refreshes.
	 */
	public void onRestart(){
		System.out.println("onRestart");
		if(data_list.size()>0){
			List<ImageUploadItem> lDel=new ArrayList<ImageUploadItem>();
			for(ImageUploadItem item:data_list){
				String fileName=item.getFileName();
				boolean finded=false;
				for(String f:drr){
					if(f.equalsIgnoreCase(fileName)){
						finded=true;
					}								
				}
				if(!finded)lDel.add(item);
			}
			if(lDel.size()>0){
				data_list.removeAll(lDel);
				adapter.notifyDataSetChanged();
				setImageListVisible();
			}
		}
		if(adapter!=null)adapter.notifyDataSetChanged();
	}
	
	/**
	 * Downloads one question image into the cache folder. On success it adds the image with status
	 * 1 and its attachment ID, so getUploadFiles sends the original path rather than a compressed
	 * copy.
	 */
	private class DownloadImageThread extends Thread{
		private String fileName;
		private String url;
		private int attaID;
		public DownloadImageThread(String fileName,String url,int attaID){
			this.fileName=fileName;
			this.url=url;
			this.attaID=attaID;
		}
		public void run(){
			boolean succ = BitmapTool.downloadBitmap(url, fileName);
			if (succ) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/sydara/dgwq/cache/";
				String file=path+fileName;
				System.out.println("test:"+file);
				ImageUploadItem uploadItem=new ImageUploadItem();
				uploadItem.setFileName(file);
				uploadItem.setZoomFileName(file);
				uploadItem.setUploadResultID(attaID);
				uploadItem.setStatus(1);
				uploadItem.setBmp(BitmapTool.getLoacalBitmap(file));
				postImageListChange(false, uploadItem, file);
				handler.sendEmptyMessage(Msg_GetImageListSucc);
			}
		}
	}
	
	/**
	 * Empties the list, adds the images already in the cache, and signals success. It then
	 * downloads any images still missing, each on its own thread, and each of those posts its own
	 * success message.
	 */
	private class GetQuestionImageListThread extends Thread{
		private int questionPNo;
		
		public GetQuestionImageListThread(int questionPNo){
			this.questionPNo=questionPNo;
		}
		
		public void run(){
			postImageListChange(true, null, null);
			if(listImage!=null){
				String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/sydara/dgwq/cache/";
				for(QuestionImageItem item:listImage){
					String ext=item.getExtension();
					String imageInitFile="QuestionImage_"+item.getAttachmentID()+ext;
					// Skips names that would resolve outside the cache folder, since the extension
					// comes from server data.
					if(!isInFolder(path, imageInitFile))continue;
					String file=path+imageInitFile;
					File f=new File(file);
					if(f.exists()){
						ImageUploadItem uploadItem=new ImageUploadItem();
						uploadItem.setFileName(file);
						uploadItem.setZoomFileName(file);
						uploadItem.setUploadResultID(item.getAttachmentID());
						uploadItem.setStatus(1);
						uploadItem.setBmp(BitmapTool.getLoacalBitmap(file));
						postImageListChange(false, uploadItem, file);
					}					
				}
				handler.sendEmptyMessage(Msg_GetImageListSucc);
				//判断是否下载过。如果没有就下载
				downloadImage();
			}
			handler.sendEmptyMessage(Msg_GetImageListSucc);
		}
	}
	
	/**
	 * Fetches the full question for the current user on a worker thread. It stores the question
	 * and its image list in fields before signalling, so Msg_BindData and
	 * GetQuestionImageListThread read filled fields.
	 */
	Runnable run_GetData=new Runnable() {
		@Override
		public void run() {
			 ResultData data=questionSystem.getQuestionAll(mPNo, appState.getPNo());
			 if(data.isSucc()){
				 QuestionAllData allData =(QuestionAllData) data.getData();
				 questionData=allData.getQuestionData();
				 listImage=allData.getImageList();
				 handler.sendEmptyMessage(Msg_BindData);
			 }
			 else{
				 Message msg = new Message();
				 msg.obj=data.getExceptionMessage();
				 msg.what = Msg_Error;
				 handler.sendMessage(msg);
			 }
		}
	};
	
	/**
	 * Compares canonical paths. Adding the separator to the base stops a sibling such as "cache2"
	 * from matching "cache". A name containing "../" that escapes the folder returns false, and so
	 * does an IOException.
	 */
	private boolean isInFolder(String folder, String fileName){
		try {
			String base = new File(folder).getCanonicalPath() + File.separator;
			return new File(folder, fileName).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds a signed download request for each image not yet in the cache. The signature covers
	 * the item number, the question number and the current time.
	 */
	private void downloadImage(){
		if(listImage==null || listImage.size()<1)return;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/sydara/dgwq/cache/";
		for(QuestionImageItem item:listImage){
			String ext=item.getExtension();
			String fileName="QuestionImage_"+item.getAttachmentID()+ext;
			if(!isInFolder(path, fileName))continue;
			String file=path+fileName;
			File f=new File(file);
			if(!f.exists()){
				long t=System.currentTimeMillis();
				String [] as={
						String.valueOf(item.getPno()),
						String.valueOf(item.getQuestionPNo()),
						String.valueOf(t)
				};
				String sign=toolSystem.GetSN(as);
				
				String url="https://api.qa-service.example/V1/Download/QuestionImage.ashx"+
						"?ran="+t+"&pno="+item.getPno()+"&questionpno="+item.getQuestionPNo()+
						"&access_token="+appState.getAccessToken()+"&sign="+sign;
				DownloadImageThread tDownload=new DownloadImageThread(fileName, url,item.getAttachmentID());
				tDownload.start();
			}
		}
	}
}
