/*
 * Lets a signed-in user compose and submit an entrust request. The request links to one of the
 * user's own questions and carries an area, text content and up to eight attached images. A draft
 * of these fields is restored from shared preferences on create, saved again when the back key is
 * pressed, and cleared after a successful post. Network work, image scaling and question-list
 * loading run on background threads. Their results return as messages to one main-thread Handler,
 * which updates the views and the shared fields. The isPosting flag blocks a second submission
 * while one is in flight. Image uploads walk data_list one item at a time, driven by the
 * uploader's callbacks.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.listener.ListActionListener;
import com.sydara.dgwq.listener.LocationListener;
import com.sydara.dgwq.listener.UploadProcessListener;
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.tool.UploadUtil;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.EntrustSystem;
import com.sydara.dgwq.util.ImageUploadItem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.ImageSelectResultAdapter;
import com.sydara.dgwq.wradapter.QuestionListAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntrustEdit extends Activity implements RecognizerDialogListener,
		ListActionListener,UploadProcessListener,LocationListener {
	/**
	 * Synchronized because LoadImageThread adds to it from a background thread while the grid
	 * adapter reads it. A new list replaces it in onCreate, after a confirmed result and after a
	 * successful post. drr holds the matching original file names.
	 */
	public static List<ImageUploadItem> data_list;
	private GridView noScrollgridview;
	private ImageSelectResultAdapter adapter;
	private UserSystem manUser = new UserSystem();
	/**
	 * Signed-in user number read from the application object; any value below 1 is treated as not
	 * logged in.
	 */
	private int userPNo = 0;
	private EditText content;
	private Button btn_post, btn_image;
	private String mContent = "";
	private Intent intent;
	private Bundle bundle;
	private final int RC_Login = 1;
	private final int RC_Confirm = 2;
	private final int RC_Speed_Title = 3;
	private final int RC_Speed_Content = 4;
	private final int RC_Upload_Image = 5;
	private final int RC_View_Image = 6;
	private final int Msg_PostFail = 0;
	private final int Msg_PostSucc = 1;
	/**
	 * Request code for the result branch that forwards the returned type to AskLawyerMain.
	 */
	private final int RC_Ask = 2;
	/**
	 * Set before a post thread or an upload run starts. It is cleared on post failure, post
	 * success, upload failure and the confirm result, so postEntrust can refuse overlapping
	 * submissions.
	 */
	private boolean isPosting = false;
	private Handler scrollBottom = new Handler();
	private boolean mIsScrolling = false;
	private RecognizerDialog isrDialog = null;
	private TextView tvSelect,tvLocation;
	private ProgressDialog processDialog;
	private TextView userName,remark,title_remark;
	private MyApp appState;
	private LinearLayout llAllContent,llEdit;
	private ScrollView scroll;
	private UploadUtil uploadUtil;
	/**
	 * Item currently being uploaded. The upload-progress and upload-done handler cases update this
	 * item rather than looking one up.
	 */
	private ImageUploadItem mImageUploadItem = null;
	/**
	 * Index in data_list of mImageUploadItem; uplaodNextItem advances it and compares it with the
	 * last index to detect the end.
	 */
	private int mCurrentIndex = 0;
	private int mUploadCount = 0;
	private int mUploadSuccCount = 0;
	/**
	 * Per-upload key of the form userNumber_millis; the refresh timer polls UploadUtil with it for
	 * the current item's percentage.
	 */
	private String mUploadID = "";
	/**
	 * Upload result ids joined with ';' after a full upload pass, e.g. ids 5 and 6 give "5;6;".
	 */
	private String mImageIDs = "";
	/**
	 * Linked question number; values below 1 mean none, and postEntrust then opens the
	 * select-or-ask dialog instead of posting.
	 */
	private int mQuestionPNo = 0;
	private String mQuestionTitle = "";
	private int mAreaID=0;
	private String mAreaName = "";
	/**
	 * Created lazily by the first startRefreshTimer call and reused while it is non-null;
	 * stopRefreshTimer cancels it.
	 */
	private Timer timer;
	private static final int MSG_UPLOAD_INIT_PROCESS=14;
	private static final int MSG_UPLOAD_IN_PROCESS=15;
	protected static final int MSG_UPLOAD_FILE_DONE=16;
	private static final int Msg_RefreshProgress = 13;
	private static final int Msg_UploadComplete = 12;
	private ImageButton btnAudioContent;
	private SharedPreferences sharePre;
	private static final int Msg_QuestionListLoadSucc = 17;
	private static final int Msg_QuestionListLoadFail = 18;
	private static final int Msg_QuestionListLoadMoreSucc = 19;
  
	private ImageUploadItem mCurrentItem;
	private TextView tvRelationQuestion,tvArea;
	private View foot;
	/**
	 * Last question page fetched: run_loadMyQuestion resets it to 1 and run_loadMyQuestionMore
	 * asks for the next page.
	 */
	private int questionPageIndex = 0;
	private List<QuestionItem> listQuestion;
	private ListView lvQuestion;
	/**
	 * Set by the list scroll listener before starting a load-more thread and cleared in that
	 * thread's finally block, so one scroll cannot start two loads.
	 */
	private boolean mLoadMore=false;
	private QuestionListAdapter adapterQuestion;
	private QuestionSystem manQuestion;
	private ImageView ivImage;
	private int maxImageCount=8;
 
 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.entrust_edit);
		TraceSystem.addTrace(this,"");
		manQuestion=new QuestionSystem(); 
		sharePre=getSharedPreferences(
				"WorkerRight", 0);
		// Created before the adapter and before bindImageList, because both read and fill this
		// list.
		data_list= Collections.synchronizedList(new ArrayList<ImageUploadItem>());
		isrDialog=new RecognizerDialog(EntrustEdit.this, mInitListener);
		isrDialog.setListener(EntrustEdit.this);	
		Util.SetSpeechParameter(isrDialog);
		toolSystem=new ToolSystem();
		foot = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_more, null, false);
		// The footer is the "more" row under the question list; a tap fetches the next page on a
		// background thread.
		foot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// adapterQuestion exists only once selectQuestion has built the list dialog, so
				// taps before that do nothing.
				if (adapterQuestion == null)
					return;
				 processDialog.show();
				 Thread thread = new Thread(run_loadMyQuestionMore);
		  	     thread.start();
			}
		});
		uploadUtil= UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);
		intent = getIntent();
		bundle = intent.getExtras();		
		llAllContent=(LinearLayout) findViewById(R.id.llAllContent);
		llEdit=(LinearLayout) findViewById(R.id.llEdit);
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvContent=(TextView) findViewById(R.id.tvContent);
		ivImage=(ImageView) findViewById(R.id.ivImage);
		tvRelationQuestion=(TextView) findViewById(R.id.tvRelationQuestion);
		tvArea=(TextView) findViewById(R.id.tvArea);
		tvLocation=(TextView) findViewById(R.id.tvLocation);
		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
  		adapter = new ImageSelectResultAdapter(this, data_list);
  		adapter.setMaxCount(maxImageCount);
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Position equal to the list size is the add slot after the last image
					// (setImageListVisible reserves it while below the maximum); any other
					// position opens the viewer at that index.
					if (arg2 == data_list.size()) {
						openLoadImage();
					} else {	
						Intent intent = new Intent(EntrustEdit.this, ImageResultList.class);
						Bundle b = new Bundle();
						b.putInt("ID", arg2);
						b.putBoolean("onlyView", false);
						// The viewer receives the current originals and returns the kept ones
						// under the same key, handled in the RC_View_Image branch.
						b.putParcelableArrayList("drr",(ArrayList) drr);
						intent.putExtras(b);
  					    startActivityForResult(intent, RC_View_Image);
					}
				}
			});
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");
		userName = (TextView) findViewById(R.id.userName);	
		title_remark = (TextView) findViewById(R.id.title_remark);
		if (title_remark!=null){
			title_remark.setText(Html.fromHtml(String.format(getText(R.string.post_question_subject_remark).toString(), "<font color=\"red\">*</font> ")));
		} 
		appState = (MyApp) getApplicationContext();
		userPNo = appState.getPNo();
 		btn_post = (Button) findViewById(R.id.btn_post);
		btn_image = (Button) findViewById(R.id.btn_image);
		content = (EditText) findViewById(R.id.content);
		scroll = (ScrollView) findViewById(R.id.scroll);
		btnAudioContent=(ImageButton) this.findViewById(R.id.btnAudioContent);
		
		// Restores the saved draft; the keys match those written by saveEntrustCache.
		mContent = sharePre.getString("Entrust_Content", "");
		mQuestionPNo = sharePre.getInt("Entrust_Relation_QuestionPNo", 0);
		mQuestionTitle = sharePre.getString("Entrust_Relation_QuestionTitle", "");
		mAreaID = sharePre.getInt("Entrust_AreaID", 0);
		mAreaName = sharePre.getString("Entrust_AreaName", "");
		// A blank saved area falls back to the address the application last located.
		if (mAreaName.trim().length()<1){
			mAreaName=appState.getLocationAddress();
		}
		content.setText(mContent);
		tvRelationQuestion.setText(mQuestionTitle);
		tvArea.setText(mAreaName);
		String imageList = sharePre.getString("Entrust_Image", "");
		// Must run after the adapter is attached, since it refreshes the adapter and resizes the
		// grid.
		bindImageList(imageList);
		// The optional "source" extra picks a first action: area opens the location dialog,
		// content puts the cursor at the end of the text, post submits at once, upload opens the
		// image picker.
		if (bundle != null) {
			String source = bundle.getString("source");
			if (source != null) {
				if (source.equalsIgnoreCase("area")){
					Util.hideSoftInput(EntrustEdit.this);
					editLocaion();
				}else if (source.equalsIgnoreCase("content")){
					content.requestFocus();
				content.setSelection(content.length());
				}else if (source.equalsIgnoreCase("post")){
					postEntrust();
				}else if (source.equalsIgnoreCase("upload")){
					ivImage.requestFocus();
					openLoadImage(); 
					Util.hideSoftInput(EntrustEdit.this);
				}
			}
			// Bundle.getInt yields 0 when the key is missing, so only a positive number replaces
			// the restored linked question.
			int questionPNo = bundle.getInt("questionPNo");
			if (questionPNo>0){
				mQuestionPNo=questionPNo;
				mQuestionTitle=bundle.getString("questionTitle");
				if (mQuestionTitle==null)
					mQuestionTitle="";
				tvRelationQuestion.setText(mQuestionTitle);
			}
			boolean openSpeech = bundle.getBoolean("openSpeech");
			if (openSpeech)
				showIsrDialog();
			boolean openSelectQuestion = bundle.getBoolean("openSelectQuestion");
			if (openSelectQuestion){
				openSelectQuestion();
				Util.hideSoftInput(EntrustEdit.this);
			}
			
 		}
 
		remark = (TextView) findViewById(R.id.remark);
		btnAudioContent.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				content.requestFocus();
				showIsrDialog();
			}
		});
		 
		btn_image.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				openLoadImage();
			}
		});
		ivImage.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				openLoadImage();
			}
		});		
		tvSelect = (TextView) findViewById(R.id.tvSelect);
		tvSelect.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Util.hideSoftInput(EntrustEdit.this);
				openSelectQuestion();
			}
		});
		tvLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
			    Util.hideSoftInput(EntrustEdit.this);
			 editLocaion();
			}
		});		
	 
		btn_post.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				postEntrust();
			}
		});
	}

	/**
	 * Loading needs a logged-in user; the result arrives as Msg_QuestionListLoadSucc, which opens
	 * the selection dialog or the no-question dialog.
	 */
	private void openSelectQuestion() {
		
			if (appState.getPNo() < 1) {
				Toast.makeText(EntrustEdit.this,
						getText(R.string.msg_entrust_select_question_no_login),
						Toast.LENGTH_SHORT).show();
			} else {
				Util.hideSoftInput(EntrustEdit.this);
				processDialog.show();
				Thread t = new Thread(run_loadMyQuestion);
				t.start();
			}
		}

	/**
	 * Checks run in a fixed order: linked question, area text, content text, login, then an
	 * in-flight post. The first failing check stops the post. After login the user must press post
	 * again, because the RC_Login result only refreshes userPNo.
	 */
	private void postEntrust() {
		Util.hideSoftInput(EntrustEdit.this);
  	 
		if (mQuestionPNo < 1) {
			openNoSelectQuestionDialog();
		}else{
			mAreaName = tvArea.getText().toString().trim();
			if (mAreaName.length()<1){
				Toast.makeText(EntrustEdit.this, "必须输入所在地", Toast.LENGTH_SHORT).show();
			}else {
				mContent = content.getText().toString().trim();				
				if (mContent.length()<1){
					Toast.makeText(EntrustEdit.this, "必须输入委托内容", Toast.LENGTH_SHORT).show();
				}else {
				userPNo = appState.getPNo();
				if (userPNo < 1) {
					Toast.makeText(EntrustEdit.this,
							getText(R.string.msg_entrust_no_login),
							Toast.LENGTH_SHORT).show();
					intent = new Intent(EntrustEdit.this, Login.class);
					startActivityForResult(intent, RC_Login);
				} else {
					if (isPosting) {
						Toast.makeText(EntrustEdit.this,
								"正在处理之前的提交，请稍后再提交",
								Toast.LENGTH_SHORT).show();
					} else {
						addEntrust();
					}
				}
		}
		}
		}
	}
  
	/**
	 * Offers two ways past a missing linked question: pick one of the user's questions, or go and
	 * ask a new one.
	 */
	private void openNoSelectQuestionDialog() {
		try{
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getText(R.string.entrust_relation_question_title))
				.setMessage(
						getText(R.string.entrust_relation_question_remark))
				.setPositiveButton(
						getText(R.string.button_select_question),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								openSelectQuestion();
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						getText(R.string.button_quick_ask),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								openAsk();
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();}catch(Exception e){
			
		}
	}

	private void openAsk() {
	  	intent = new Intent(EntrustEdit.this, AskLawyerMain.class);
	  	startActivity(intent);
		AnimationUtil.setLayout(R.anim.right2left,
				R.anim.hold);
	}

	/**
	 * Shows the progress dialog and sets isPosting before the thread starts. The content is
	 * converted with PublicSystem.ConvertHtmlChar before sending, and the handler clears both the
	 * dialog and the flag.
	 */
	private void addEntrust() {
		processDialog.show();
		isPosting = true;
		String[] files=getUploadFiles();
		PostThread threadPost = new PostThread(
					PublicSystem.ConvertHtmlChar(mContent), files, mQuestionPNo,mAreaName);
			threadPost.start();
	
	} 
	/**
	 * For each image it sends the original path once the item has an upload result id above 0,
	 * otherwise the scaled cache copy. With no images it returns an empty array.
	 */
	private String[] getUploadFiles(){
		ArrayList<String> lFile=new ArrayList<String>();
		if ((data_list != null)
				&& (data_list.size() > 0)) {
			for (ImageUploadItem item : data_list) {
				 if (item.getUploadResultID()>0){ 
				   lFile.add(item.getFileName());
				 }else{
					 lFile.add(item.getZoomFileName());
				 }
			}
		}
		String[] strings = new String[lFile.size()]; 
	    lFile.toArray(strings);//将list转换成字符串数组
	    	return strings;
	}
	/**
	 * Starts a sequential upload pass from index 0 with cleared counters. Only items in status 0
	 * or -1 are sent, so items already uploaded (1) or in progress (2) are skipped.
	 */
	private void startUploadFile() {
		if ((data_list == null) || (data_list.size() < 1))
			return;
		isPosting = true;
		mUploadCount = 0;
		mUploadSuccCount = 0;
		ImageUploadItem item = data_list.get(0);
		mImageUploadItem = item;
		mCurrentIndex = 0;
		if ((item.getStatus() == 0) || (item.getStatus() == -1))
			uploadItem(item);
		else {
			uplaodNextItem();
		}
	}

	/**
	 * Recurses past items that need no upload. With statuses [1,0,1], finishing index 1 moves to
	 * index 2, skips it, and then finds index 2 is the last, which posts Msg_UploadComplete.
	 */
	private void uplaodNextItem() {
		if (mCurrentIndex == (data_list.size() - 1)) {
			handler.sendEmptyMessage(Msg_UploadComplete);
		} else {
			mCurrentIndex++;
			ImageUploadItem item = data_list.get(mCurrentIndex);
			mImageUploadItem = item;
			if ((item.getStatus() == 0) || (item.getStatus() == -1))
				uploadItem(item);
			else {
				uplaodNextItem();
				
			}
		}
	}

	/**
	 * The scaled copy is what gets uploaded. The form carries the file name, a millisecond
	 * timestamp, the access token and a signature that toolSystem.GetSN computes over the name and
	 * timestamp. The item is marked status 2 (in progress) straight away.
	 */
	private void uploadItem(ImageUploadItem item) {
		mUploadID = "" + appState.getPNo() + "_" +								System.currentTimeMillis();
		mUploadCount++;
		String file = item.getZoomFileName();
		File f=new File(file);
		String fileKey = f.getName();
   		String t = Long.toString(System.currentTimeMillis());
   		String[] as={fileKey,t};
		  Map<String, String> params = new HashMap<String, String>();
	    	params.put("file", fileKey);  
	    	params.put("ran",t);   
	    	params.put("access_token", appState.getAccessToken());
	    	params.put("sign", toolSystem.GetSN(as));
	    	params.put("SourceType", String.valueOf(11));
	    	String url="https://api.upload.example/V1/Upload/UploadImage.aspx?UploadID=" + mUploadID +"&ts="+System.currentTimeMillis();
	    	uploadUtil.uploadFile(file,fileKey,url,params);
		item.setStatus(2);
		startRefreshTimer();
	}
	/**
	 * Polls every 500 ms on the timer's own thread and passes the percentage to the handler. A
	 * negative percentage for the current upload id sends nothing.
	 */
	private void startRefreshTimer() {
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					int percent = UploadUtil.getUploadPercent(mUploadID);
					if (percent >= 0) {
						Message msg = Message.obtain();
						msg.what = Msg_RefreshProgress;
						msg.arg1 = percent;
						handler.sendMessage(msg);
					}
				}
			}, 0L, 500L);
		}
	}

	/**
	 * Called when an upload pass completes and from onDestroy, so the timer no longer sends
	 * progress to this activity.
	 */
	private void stopRefreshTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	public void showIsrDialog() {
		isrDialog.show();
		Toast t=Toast.makeText(getApplicationContext(), getText(R.string.msg_start_speed),
				Toast.LENGTH_SHORT);
		t.show();
	}

	/**
	 * The limit counts drr, the selected originals. The picker receives the limit and the current
	 * selection and returns paths under "photo_path" for the RC_Upload_Image branch.
	 */
	private void openLoadImage() {
		if (drr.size()>=maxImageCount)
			Toast.makeText(EntrustEdit.this,String.format(getText(R.string.msg_max_upload).toString(), maxImageCount), Toast.LENGTH_SHORT).show();
		else{
			Intent intentPic = new Intent(EntrustEdit.this,SelectPicPopupWindow.class);
			Bundle b = new Bundle();
			b.putInt("MaxSelectCount", maxImageCount);
			b.putParcelableArrayList("images",(ArrayList) drr);
			intentPic.putExtras(b);
		    startActivityForResult(intentPic,RC_Upload_Image);
		}
	}

	/**
	 * The 400 ms delay lets layout measure the content first. The offset is the content height
	 * minus the viewport height, clamped at 0; content of 1800 px in a 1200 px view scrolls by
	 * 600.
	 */
	private void scrollBottom() {
		scrollBottom.postDelayed(new Runnable() {
			public void run() {
				int offset = llAllContent.getMeasuredHeight()
						- scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollBy(0, offset);
				mIsScrolling = false;
			}
		}, 400L);
	}

	protected void onResume() {
		super.onResume();
		// Redraws the grid in case another screen changed item state while this one was paused.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		StatService.onResume(this);
	}


	/**
	 * Request codes are checked in two separate if chains, so a result can match one code from
	 * each chain.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_Login) {
			if (resultCode == RESULT_OK) {
				appState = (MyApp) getApplicationContext();
				userPNo = appState.getPNo();
			}
		} else if (requestCode == RC_Confirm) {
			if (resultCode == RESULT_OK) {
				// A confirmed result drops the images and text from the saved draft but keeps the
				// linked question and the area.
				data_list= Collections.synchronizedList(new ArrayList<ImageUploadItem>());
				saveEntrustCache("",mQuestionPNo,mQuestionTitle,mAreaID,mAreaName);
				setResult(RESULT_OK,intent);
				finish();
			}
			isPosting = false;
		}
		if (requestCode == RC_Speed_Content) {
			if ((resultCode == RESULT_OK) && (data != null)) {
				// Appends only the first recognition alternative to the existing text.
				ArrayList<String>  text=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); 
 				content.setText(content.getText() + text.get(0));
			}
		} else if (requestCode == RC_Upload_Image) {
			if ((resultCode == RESULT_OK) && (data != null)) {
				// The returned string may hold several paths joined by "||". LoadImageThread
				// splits and scales them off the main thread and dismisses the progress dialog
				// through MSG_ImageLoadComplete.
				String paths = data.getStringExtra("photo_path");
 				processDialog.show();
				LoadImageThread tLoad=new LoadImageThread(paths);
				tLoad.start();
			}
		}else if (requestCode == RC_Ask) {
			if (resultCode == RESULT_OK) {
				bundle = data.getExtras();
				if (bundle != null) {
					String typeName = bundle.getString("typeName");
					int typeID = bundle.getInt("typeID");
					Intent iAsk = new Intent(EntrustEdit.this,AskLawyerMain.class);
					Bundle b = new Bundle();
					b.putInt("typeID", typeID);
					b.putString("typeName", typeName);
					iAsk.putExtras(b);
					startActivity(iAsk);
				}
			}
		}else if(requestCode == RC_View_Image){
			if ((resultCode == RESULT_OK) && (data != null)) {		 
				drr = (List) data.getExtras().getParcelableArrayList("drr");
				if (drr==null)
					return;
 				// Keeps an item only if its original name appears in the returned list, compared
 				// without case. With items a, b, c and a returned list of a and c, b is removed.
 				if (data_list.size()>0){
					List<ImageUploadItem> lDel=new ArrayList<ImageUploadItem>();
					for(ImageUploadItem item:data_list){
						String fileName=item.getFileName();
						boolean finded=false;
						for(String f:drr){
							if (f.equalsIgnoreCase(fileName)){//不删除
							  finded=true;
							}
						}
						if (!finded){
							lDel.add(item);
						}
					}
					if (lDel.size()>0){
						data_list.removeAll(lDel);
						setImageListVisible();
					} 
				}
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
	}

 
	/**
	 * Writes a scaled copy into the app's cache folder on external storage, named by the current
	 * milliseconds plus the source extension, e.g. "12345.jpg". An empty return marks failure,
	 * whether from the save, from running out of memory or from IO, and the caller checks for it.
	 */
	private String zoomImage(String fileName) { 
		String s;
		try {
			Bitmap bmp = Bimp.revitionImageSize(fileName);
			String onlyFileName=""+System.currentTimeMillis();
			String extName=Util.getExtensionName(fileName);
			if (extName.length()>0)
				onlyFileName+="."+extName;
			String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/sydara/dgwq/cache/";
			File file=new File(path);
			if (!file.exists()){
				file.mkdirs();
			}
			path+=onlyFileName;
			if(!BitmapTool.saveBitmap(bmp, path)){
				return "";
			}
			s = path;
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			s =  "";
		} catch (IOException exio) {
			exio.printStackTrace();
			s =  "";
		}
		return s;
	}

	/**
	 * Fetches the profile for userPNo off the main thread and reports success, with the info
	 * object, or failure through the handler.
	 */
	final Runnable run_LoadUserInfo = new Runnable() {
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
	
	private static final int MSG_LoadUserInfoSucc = 4;
	private static final int MSG_LoadUserInfoFail = 8;
	private static final int MSG_ScrollBottom = 7;
	private static final int MSG_GetScoreSucc = 5;
	private static final int MSG_GetScoreFail = 6;
	private static final int MSG_ImageLoadComplete = 9;
	private static final int MSG_ImageLoadZoomFail = 10;
	
	private TextView tvTitle,tvContent;
	private ToolSystem toolSystem;
	private List<String> drr = new ArrayList<String>();
	/**
	 * Shown when the user has no questions to link; the positive choice opens the ask screen.
	 */
	protected void openNoQuestionDialog() {
		try {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getText(R.string.msg_user_no_question))
					.setTitle(getText(R.string.title_alert))
					.setPositiveButton(getText(R.string.button_quick_ask),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									openAsk();
									arg0.dismiss();
								}
							})
					.setNegativeButton(getText(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});
			builder1.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps a server error code to a message resource. Codes 999000, 1 and 2 have their own
	 * messages and anything else, including -1 when no result was attached, gets the common one.
	 */
	private String getPostErrorMsg(int errorCode) {
		String result;
		 if (errorCode == 999000) {
			result = getText(R.string.msg_postquestion_networkerror)
					.toString();
		} else if (errorCode == 1) {
			result = getText(R.string.msg_postquestion_fast).toString();
		} else if (errorCode==2) {
			result = getText(R.string.msg_postquestion_noscore)
			.toString();
		}else{
			result = getText(R.string.msg_postquestion_common)
			.toString();
		}
		return result;
	}

 
	/**
	 * On the first back press (repeat count 0) the draft is saved from the live editor and area
	 * text, not the cached fields, and the activity finishes with a slide-down transition.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			saveEntrustCache(content.getText().toString(),mQuestionPNo,mQuestionTitle,mAreaID,tvArea.getText().toString());
	 	 	finish();
			overridePendingTransition(0, R.anim.top2bottom);
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling timer so it does not keep posting to the handler once the activity is
		// gone.
		stopRefreshTimer();
 	}
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	
	/**
	 * Asks for confirmation and finishes only on the positive button.
	 */
	protected void dialog() {
		try{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出委托律师窗口吗？").setTitle("提示")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
		builder.create().show();
		}catch(Exception ex){ex.printStackTrace();}
	}

 
	private InitListener mInitListener = new InitListener(){
		@Override
		public void onInit(int arg0) {}		 
	};

	@Override
	public void onError(SpeechError arg0) {
		// Only error code 20006 is acted on: it opens the app's settings page and shows a toast.
		// Other recognizer errors are ignored.
		if (arg0.getErrorCode() == 20006) {
			Util.showInstalledAppDetails(this,this.getPackageName());
			Toast.makeText(EntrustEdit.this, getText(R.string.msg_record_fail), Toast.LENGTH_LONG).show();
		} 
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		String text = Util.parseGrammarResult(results.getResultString());
		// Recognized text is inserted at the cursor only while the content editor has focus;
		// otherwise it is dropped. Each result callback inserts its own piece.
		if (content.isFocused()) {
			int cursor = content.getSelectionStart();
			content.getText().insert(cursor, text);
		} 
	}
 
	private static final int Msg_ImageLoadExist=11;
	/**
	 * Every background result comes here on the main thread. The progress dialog is dismissed
	 * after each case; only the upload-done case with no current item returns before reaching that
	 * line.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_PostFail:{
				isPosting = false;
				// Stays -1 when no ResultData is attached, which getPostErrorMsg maps to its
				// common message; duration 0 is Toast.LENGTH_SHORT.
				int errorCode=-1;
				if ((msg!=null) && (msg.obj!=null)){
					ResultData rdResult=(ResultData)(msg.obj);
					errorCode=rdResult.getErrorCode();
				}
				Toast.makeText(EntrustEdit.this, getPostErrorMsg(errorCode),
							0).show();}
				break;
			case Msg_PostSucc:
				Toast.makeText(EntrustEdit.this, "提交成功。我们将尽快处理您的委托，您可在“我的委托”中查看委托结果",
						Toast.LENGTH_LONG).show();
				isPosting = false;
				// Clears the linked question and area with -1 and saves an empty draft, so the
				// next visit starts blank; the caller gets RESULT_OK.
				mQuestionPNo = -1;
				mQuestionTitle = "";
				mAreaID = -1;
				mAreaName = "";
				data_list= Collections.synchronizedList(new ArrayList<ImageUploadItem>());
				saveEntrustCache("",mQuestionPNo,mQuestionTitle,mAreaID,mAreaName);
				setResult(RESULT_OK,intent);
				finish();
				break;
			case MSG_ImageLoadComplete: {
				setImageListVisible();
				adapter.notifyDataSetChanged();
				processDialog.dismiss();
			}break;
			case MSG_ImageLoadZoomFail:{
				Toast.makeText(getApplicationContext(), "成生图片缩略图失败", Toast.LENGTH_SHORT).show();
			}break;
			case Msg_QuestionListLoadFail:
				Toast.makeText(EntrustEdit.this, "加载我的问题列表出错，请重试",
						Toast.LENGTH_SHORT).show();
				break;
			case Msg_QuestionListLoadSucc:
			  listQuestion = (List<QuestionItem>) msg.obj;
			  // An empty first page means the user has no questions, so the activity offers to ask
			  // one instead of showing a list.
			  if (listQuestion!=null && listQuestion.size()>=1)
			  selectQuestion();
			  else{
			     openNoQuestionDialog();
			  }
				break;
			case Msg_QuestionListLoadMoreSucc:
				if (msg.obj != null)
					listQuestion.addAll((List<QuestionItem>) msg.obj);
				// The footer goes once the list holds TotalCount items or more than ten pages have
				// been fetched. With TotalCount 45, reaching 45 items removes it.
				if (listQuestion.size() >= manQuestion.TotalCount||
						questionPageIndex>10)
				  lvQuestion.removeFooterView(foot);
				adapterQuestion.notifyDataSetChanged();
				break;
			  case MSG_UPLOAD_INIT_PROCESS:
				mImageUploadItem.setStatus(2);
				adapter.notifyDataSetChanged();
			  break;
			  case  MSG_UPLOAD_IN_PROCESS:
			    adapter.notifyDataSetChanged();
			  break;
			case  MSG_UPLOAD_FILE_DONE:{
				if (mImageUploadItem==null)
					return;
				// arg1 is the uploader's response code, where 1 means success and obj carries the
				// new id as text. The next item is started before the local copies are made, so a
				// copy failure does not hold up the pass.
				if (msg.arg1==1){
					String result=msg.obj.toString();
					int uploadID=Integer.parseInt(result);
					mImageUploadItem.setStatus(1);
					mImageUploadItem.setUploadResultID(uploadID);
					adapter.notifyDataSetChanged();
					String source=mImageUploadItem.getFileName();
					String sourceZoom=mImageUploadItem.getZoomFileName();
		    	    mUploadSuccCount++;
		    	    uplaodNextItem();
		    	    try{
		    	    	String ext = Util.getExtensionName(source);
		    	    	if (ext.length()>0)
		    	    	   ext="."+ext;
		    	    	if (Util.existSDCard()){
		    	    		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/sydara/dgwq/cache/";
			    	    	// The scaled file is copied to two names keyed by the id. Id 512 with
			    	    	// source "a.png" gives EntrustImage_512.png and
			    	    	// EntrustImage_512_zoom.png.
			    	    	String dest = path+"EntrustImage_"+uploadID+ext;
		    	    		String destZoom = path+"EntrustImage_"+uploadID+"_zoom"+ext;
		    	    		File p=new File(path);
		    	    		if (!p.exists()){
		    	    			p.mkdirs();
		    	    		}
		    	    		Util.copyFile(sourceZoom,dest);
		    	    		Util.copyFile(sourceZoom,destZoom);
		    	    	}
		    	    }catch(Exception ex){
		    	    	ex.printStackTrace();
		    	    }
				}else{
					// A failed item is marked -1 and the pass moves on, so one failure does not
					// stop later uploads.
					mImageUploadItem.setStatus(-1);
					adapter.notifyDataSetChanged();
					uplaodNextItem();
				}
			}break;
			
			case  Msg_RefreshProgress:{
					mImageUploadItem.setProgress(msg.arg1);
					adapter.notifyDataSetChanged();
			}break;

			case Msg_UploadComplete:{
				stopRefreshTimer();
				// Builds mImageIDs while checking statuses, stopping at the first item not in
				// status 1. Only a fully uploaded list leads on to the post; otherwise the user is
				// told to submit again and isPosting is cleared.
				boolean allPostSucc = true;
				mImageIDs="";
  				for (ImageUploadItem item : data_list) {
  					mImageIDs+=item.getUploadResultID()+";";
					if (item.getStatus() != 1) {
 						allPostSucc = false;
						break;
					}
				}
  				if (allPostSucc){
  					addEntrust();
 				}
  				else{
  					Toast.makeText(EntrustEdit.this, "文件上传失败，请再次提交",
							Toast.LENGTH_LONG).show();
  					isPosting = false;
 				}
			}
			}
			processDialog.dismiss();
		}
	};
  
	
	private static final int MSG_AddUserScoreSucc = 2;
	private static final int MSG_AddUserScoreFail = 3;
	
	/**
	 * Carries the values collected by addEntrust. The area id sent is read from the AREA_ID
	 * preference, not from mAreaID.
	 */
	private class PostThread extends Thread {
		private String content;
		private String[] files;
		private int relationQuestionPNo;
		private String areaName;
		public PostThread(String content,String[] files,int relationQuestionPNo,String areaName) {
			this.content = content;
			this.files = files;
			this.relationQuestionPNo = relationQuestionPNo;
			this.areaName = areaName;
		}
		public void run() {
			EntrustSystem man = new EntrustSystem();
			int areaId=sharePre.getInt("AREA_ID", 0);
			ResultData result = man.postEntrust(appState.getPNo(),areaId,content,files,areaName,"");
			if (result.isSucc()) {
				handler.sendEmptyMessage(Msg_PostSucc);
			} else {
				// The failed ResultData rides along so the handler can read its error code.
				Message msg = new Message();
				msg.what = Msg_PostFail;
				msg.obj=result;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Writes the draft to the same preference file onCreate reads. Images are stored as
	 * {"items":[...]} with file name, status, result id and scaled name, or as "" when there are
	 * none. commit writes before returning.
	 */
	private void saveEntrustCache(String content,int relationQuestionPNo,String relationQuestionTitle,int areaID,String areaName) {
		SharedPreferences sharedata =getSharedPreferences("WorkerRight", 0);
		Editor editor = sharedata.edit();
		editor.putInt("Entrust_UserPNo", appState.getPNo());
		editor.putString("Entrust_Content",content);
		editor.putInt("Entrust_Relation_QuestionPNo", relationQuestionPNo);
		editor.putString("Entrust_Relation_QuestionTitle", relationQuestionTitle);
		editor.putInt("Entrust_AreaID",areaID);
		editor.putString("Entrust_AreaName", areaName);
		String strList ="";
		try {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();		
			for (ImageUploadItem item : data_list) {
				JSONObject jitem = new JSONObject();
				jitem.put("filename", item.getFileName());
				jitem.put("status",item.getStatus());
				jitem.put("resultid",item.getUploadResultID());
				jitem.put("zoomfilename", item.getZoomFileName());
				jsonArray.put(jitem);
			}
			if (jsonArray.length() > 0) {
				jsonObject.put("items", jsonArray);
				strList = jsonObject.toString();
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("Entrust_Image",strList);
		editor.commit();
	}
	/**
	 * Rebuilds data_list and drr from a saved draft. An entry is kept only when both its original
	 * and scaled files still exist, keeping drr in step with data_list. Blank input leaves both
	 * lists empty, and so does input without "items", because the JSONException is caught.
	 */
	private void bindImageList(String josn) {
		data_list.clear();
		drr.clear();
		if ((josn==null) ||(josn.trim().length()<1)){
 			return;
		}
		try {
			JSONObject jsonobj=new JSONObject(josn);
			JSONArray array = jsonobj.getJSONArray("items");
			for (int index = 0; index < array.length(); index++) {
				JSONObject item = array.getJSONObject(index);
				ImageUploadItem image = new ImageUploadItem();
				String fileName = item.getString("filename");
				String zoomfileName = item.getString("zoomfilename");
				image.setFileName(fileName);
				image.setZoomFileName(zoomfileName);
				image.setStatus(item.getInt("status"));
				image.setUploadResultID(item.getInt("resultid"));
				image.setBmp(BitmapTool.getLoacalBitmap(zoomfileName));
				File f=new File(fileName);
				File fz=new File(zoomfileName);
				if (f.exists() && fz.exists()){//原图和缩略图都存在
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
	 * Sizes the grid to whole rows of four 72 dp cells, adding one slot for the add tile while
	 * below the maximum. Five images give six slots, two rows and 144 dp; eight images give eight
	 * slots and also two rows.
	 */
	private void setImageListVisible() {
		if (data_list.size()>0){
			noScrollgridview.setVisibility(View.VISIBLE);
			int lineHeight=Util.dip2px(this, 72);
			ViewGroup.LayoutParams params=noScrollgridview.getLayoutParams();
			 int itemCount=(data_list.size()<maxImageCount)?(data_list.size()+1):(data_list.size());
			 int temp=itemCount%4;
			 params.height= ((temp==0)?(itemCount/4):(itemCount/4 +1))*lineHeight;
			 noScrollgridview.setLayoutParams(params);
		}else{
			noScrollgridview.setVisibility(View.GONE);
		}
	}
 
	protected void onRestart() {
		super.onRestart();
		System.out.println("onRestart");
		// Prunes items whose original is no longer in drr, using the same case-insensitive match
		// as the RC_View_Image branch.
		if (data_list.size()>0){
			List<ImageUploadItem> lDel=new ArrayList<ImageUploadItem>();
			for(ImageUploadItem item:data_list){
				String fileName=item.getFileName();
				boolean finded=false;
				for(String f:drr){
					if (f.equalsIgnoreCase(fileName)){//不删除
					  finded=true;
					}
				}
				if (!finded){
					lDel.add(item);
				}
			}
			if (lDel.size()>0){
				data_list.removeAll(lDel);
				adapter.notifyDataSetChanged();
				setImageListVisible();
			} 
		}
		adapter.notifyDataSetChanged();
	}

	
	final Runnable run_loadMyQuestion = new Runnable() {
		public void run() {
			try {
				// Restarting at page 1 means the next load-more asks for page 2; both a failed
				// result and an exception report failure.
				questionPageIndex=1;
				int nReplyFlag = 1;// 已经有回答的问题
				int nReplyUserID = -1;// 全部回复人，
				int nPostUserID = appState.getPNo(); // 当前提问人id，主要查询我的问题，
				int nCloseFlag = -1; // 所有问题，无论已经解决或是未解决
				ResultData result = manQuestion.search("",
						nReplyFlag,nReplyUserID, false,
						nPostUserID, false, questionPageIndex, nCloseFlag);
				if (result.isSucc()) {
					Message msg = new Message();
					msg.obj = result.getData();
					msg.what = Msg_QuestionListLoadSucc;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(Msg_QuestionListLoadFail);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(Msg_QuestionListLoadFail);
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onDelete(Object obj) {
	}

	/**
	 * Upload callbacks are only forwarded as messages, so the current item and the grid change on
	 * the main thread whichever thread calls them.
	 */
	@Override
	public void onUploadDone(int responseCode, String message) {
		try{
			Message msg = Message.obtain();
			msg.what=MSG_UPLOAD_FILE_DONE;
			msg.arg1=responseCode;
			msg.obj=message;
			handler.sendMessage(msg);
		}catch(Exception ex){ex.printStackTrace();}
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		try{
			Message msg = Message.obtain();
			msg.what=MSG_UPLOAD_IN_PROCESS;
			msg.arg1=uploadSize;
			handler.sendMessage(msg);}catch(Exception ex){ex.printStackTrace();}
	}

	@Override
	public void initUpload(int fileSize) {
		try{
		Message msg = Message.obtain();
		msg.what=MSG_UPLOAD_INIT_PROCESS;
		msg.arg1=fileSize;
		handler.sendMessage(msg);
		}catch(Exception ex){ex.printStackTrace();}
	}	
	/**
	 * Asks for the page after questionPageIndex. The finally block clears mLoadMore even on
	 * failure, so a later scroll can retry.
	 */
	final Runnable run_loadMyQuestionMore = new Runnable() {
		int nReplyFlag = 1;// 已经有回答的问题
		public void run() {
			try {
				int nReplyUserID = -1;// 全部回复人，
				int nPostUserID = appState.getPNo(); // 当前提问人id，主要查询我的问题，
				int nCloseFlag = -1; // 所有问题，无论已经解决或是未解决
				ResultData result = manQuestion.search(
						"", nReplyFlag,nReplyUserID,
						false, nPostUserID, false, questionPageIndex + 1,
						nCloseFlag);
				if (result.isSucc()) {
					// The index only advances once a page has actually been fetched. A failed page
					// can then be requested again. The page is added to the list on the UI thread.
					Message msg = new Message();
					msg.obj = result.getData();
					msg.what = Msg_QuestionListLoadMoreSucc;
					questionPageIndex++;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(Msg_QuestionListLoadFail);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(Msg_QuestionListLoadFail);
				e.printStackTrace();
			}finally{
				mLoadMore=false;
			}
		}
	};
	 
	/**
	 * Builds a list dialog over listQuestion. The footer is added only while fewer than TotalCount
	 * items are loaded. The window is widened after show, because its attributes are applied to
	 * the shown window.
	 */
	public void selectQuestion() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final AlertDialog dlg = builder.create();
			dlg.setTitle(getText(R.string.title_select_question));
			dlg.setIcon(android.R.drawable.ic_menu_more);
			View view = dlg.getLayoutInflater().inflate(
					R.layout.list_select, null);
			dlg.setView(view);
			lvQuestion = (ListView) view.findViewById(R.id.lvList);
			if (listQuestion.size() < manQuestion.TotalCount) {
				lvQuestion.addFooterView(foot);
			} else {
				lvQuestion.removeFooterView(foot);
			}
			adapterQuestion = new QuestionListAdapter(this,listQuestion);
 			lvQuestion.setAdapter(adapterQuestion);
 			lvQuestion
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							if (arg2 < 0)
								return;
							int pos = arg2;
							if (listQuestion == null
									|| listQuestion.isEmpty())
								return;
							// Positions at or beyond the list size belong to the footer row and
							// are ignored here; the footer's own click loads more.
							if (pos < listQuestion.size()) {
								QuestionItem item = listQuestion.get(pos);
								if (item != null) {
									mQuestionPNo = item.getPkid();
									mQuestionTitle = item.getTitle();
									tvRelationQuestion.setText(mQuestionTitle);
									dlg.dismiss();								
								}
							}
						}
					});
 			lvQuestion.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScroll(AbsListView paramAbsListView,
						int paramInt1, int paramInt2, int paramInt3) {					
				}
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					 // Loads the next page only when the footer is present, scrolling has stopped
					 // on the last row, and no load is already running.
					 if (lvQuestion.getFooterViewsCount() >= 1
								&& scrollState == SCROLL_STATE_IDLE
								&& view.getLastVisiblePosition() == view.getCount() - 1  && !mLoadMore) {
						 mLoadMore=true;//防重复
						Thread thread = new Thread(run_loadMyQuestionMore);
						thread.start();
					}
				}
			}); 
			dlg.show();
			 LayoutParams params = dlg.getWindow().getAttributes();
			   params.width=   LayoutParams.FILL_PARENT;
			   params.height=  LayoutParams.FILL_PARENT;
			   dlg.getWindow().setAttributes(params);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private EditText etArea;
	private ProgressBar pbLocation;
 
	
	/**
	 * Opens a dialog prefilled with the current area. Its locate link registers this activity as
	 * the location listener and shows a spinner until onComplete or onError. Confirming needs
	 * non-empty text and copies it back to tvArea.
	 */
	public void editLocaion() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final AlertDialog dlg = builder.create();
			dlg.setTitle(getText(R.string.title_entrust_edit_location));
			dlg.setIcon(android.R.drawable.ic_menu_more);
			View view = dlg.getLayoutInflater().inflate(R.layout.location_edit, null);
			dlg.setView(view);
			etArea = (EditText) view.findViewById(R.id.etArea);
			etArea.setText(tvArea.getText());
			pbLocation=(ProgressBar) view.findViewById(R.id.pbLocation);
			TextView tvLocation=(TextView) view.findViewById(R.id.tvLocation);
			Button btnSelectAddress=(Button) view.findViewById(R.id.btnSelectAddress);
			tvLocation.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					pbLocation.setVisibility(View.VISIBLE);
					appState.setLocationListener(EntrustEdit.this);
					appState.ReLocation();
				}
			});
			btnSelectAddress.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (etArea.getText().toString().length()<1){
						Toast.makeText(EntrustEdit.this, "必须输入所在地", Toast.LENGTH_SHORT).show();
					}else{
						tvArea.setText(etArea.getText());
						Util.hideSoftInput(etArea);
						Util.hideSoftInput(EntrustEdit.this);
						dlg.dismiss();
					}
				}
			});
			dlg.show();
			 LayoutParams params = dlg.getWindow().getAttributes();
			   params.width=   LayoutParams.FILL_PARENT;
			   params.height=  LayoutParams.FILL_PARENT;
			   dlg.getWindow().setAttributes(params);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private void selectArea() {
	}
 
	
	/**
	 * Scales newly picked images off the main thread and posts a single completion message at the
	 * end so the grid refreshes once.
	 */
	private class LoadImageThread extends Thread{
		private String paths;
		public LoadImageThread(String paths){
			this.paths=paths;
		}
		public void run(){
			if ((paths==null) || (paths.length()<1))
				return;
			// Paths are joined by "||"; empty pieces and paths already in data_list (compared
			// without case) are skipped.
			String[] aPath=paths.split("\\|\\|");
			for(String imagePath:aPath){
				if (imagePath.length()<1)
					continue;
				boolean exist=false;
				for(ImageUploadItem item:data_list){
					if (item.getFileName().equalsIgnoreCase(imagePath)){
						exist=true;
						break;
					}
				}
				if (!exist){
					String newFile=zoomImage(imagePath);
					// A failed scale reports the error and skips that path while the rest
					// continue.
					if (newFile.length()<1){
						handler.sendEmptyMessage(MSG_ImageLoadZoomFail);
						continue;
					}
					ImageUploadItem newItem = new ImageUploadItem();
					newItem.setFileName(imagePath);
					newItem.setZoomFileName(newFile);
					newItem.setBmp(BitmapTool.getLoacalBitmap(newFile));
					data_list.add(newItem);
					drr.add(imagePath);
				}
			}
			handler.sendEmptyMessage(MSG_ImageLoadComplete);
		}
	}

	/**
	 * Fills the location dialog's field with the located address, hides its spinner and
	 * unregisters the listener. It depends on editLocaion having created those views.
	 */
	@Override
	public void onComplete(double latitude, double longitude,double radius, String address) {
		etArea.setText(address);
		pbLocation.setVisibility(View.INVISIBLE);
		appState.removeLocationListener();;
	}

	@Override
	public void onError() {
		pbLocation.setVisibility(View.INVISIBLE);
		appState.removeLocationListener();
	}

}
