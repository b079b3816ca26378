/*
 * Shows a read-only confirmation of a question's title, content and chosen images, all passed in
 * through the launching Intent's extras, then submits the question on a background thread. When
 * the extras carry an id below 1, the question is added; otherwise the existing question is
 * updated. Worker threads, upload callbacks and a 500 ms progress timer never touch views
 * themselves. They post messages to one Handler, which updates per-image status, walks the image
 * list one upload at a time and finally calls postQuestion. The isPosting flag is shared by the
 * Post, Back and Cancel controls, so a running submission is not started twice or left silently.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.listener.ListActionListener;
import com.sydara.dgwq.listener.UploadProcessListener;
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.tool.UploadUtil;
import com.sydara.dgwq.util.ImageUploadItem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.ImageSelectResultAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class QuestionPostConfirm extends Activity implements ListActionListener,UploadProcessListener {
	private SharedPreferences sharePre;
	
	/**
	 * Message codes read by the handler's switch; each sender picks one, and some carry extra data
	 * in arg1 or obj.
	 */
	private final int Msg_PostFail = 0;
	private final int Msg_PostSucc = 1;
	private final int Msg_ReplyFail = 2;
	private final int Msg_ReplySucc = 3;
	private final int Msg_Replyed = 4;
	private static final int MSG_UPLOAD_INIT_PROCESS = 5;
	private static final int MSG_UPLOAD_IN_PROCESS = 6;
	protected static final int MSG_UPLOAD_FILE_DONE = 7;
	private final int Msg_UploadComplete = 8;
	private final int Msg_RefreshProgress = 9;
	
	/**
	 * Set when a submission or upload starts and cleared on failure or success; while set, Post
	 * only shows a toast and leaving needs confirmation.
	 */
	private boolean isPosting = false;
	private Bundle bundle;
	private String mTitle = "";
	private String mContent = "";
	private int mUserPNo = 0;
	private int mQuestionPNo = 0;
	private String mImageIDs = "";
	private QuestionSystem manQuestion = new QuestionSystem();
	private ToolSystem tool = new ToolSystem();
	private MyApp appState;
	private GridView noScrollgridview;
	private ImageSelectResultAdapter adapter;
	private LinearLayout llUpload;
	
	private UploadUtil uploadUtil;
	private ImageUploadItem mImageUploadItem = null;
	/**
	 * Position in data_list of the image being uploaded; uplaodNextItem moves it forward and
	 * decides when the pass is complete.
	 */
	private int mCurrentIndex = 0;
	private int mUploadCount = 0;
	private int mUploadSuccCount = 0;
	private ProgressDialog processDialog;
	private Timer timer;	
	/**
	 * Built per upload as userPNo_millis, and polled by the refresh timer so progress is read for
	 * the current upload only.
	 */
	private String mUploadID = "";
	private List<ImageUploadItem> data_list;
	/**
	 * Taken from the "id" extra with default 0; a value below 1 makes postQuestion add a new
	 * question, and anything else updates that question.
	 */
	private int mPNo = 0;
	private Button back;

    private Button search;

    private Button set;

    private Intent intent;

    private Button btnPost;

    private Button btnCancel;
    private TextView title;
    private TextView content;
    private List<String> drr = new ArrayList<String>();//原始图片
    private int mQuestionTypeID = -1;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);       
        setContentView(R.layout.question_confirm);  
        appState = ((MyApp) getApplicationContext());
        TraceSystem.addTrace(this,"");
        uploadUtil = UploadUtil.getInstance();
        uploadUtil.setOnUploadProcessListener(this); 
        sharePre = getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);
        
        processDialog = new ProgressDialog(this);
        processDialog.setMessage("正在处理中...");
      
        intent=getIntent();
        bundle=intent.getExtras();
        
        title=(TextView) findViewById(R.id.title);
        content=(TextView) findViewById(R.id.content);
        
        // A missing "id" extra gives 0, so the screen adds a new question unless the caller names
        // an existing one.
        mPNo = bundle.getInt("id",0);
        mTitle = bundle.getString("title");
        mContent = bundle.getString("content");
        mUserPNo = bundle.getInt("userPNo");
        mQuestionPNo = bundle.getInt("questionPNo");
        mQuestionTypeID = bundle.getInt("questionTypeID");
    	title.setText(mTitle);
    	content.setText(mContent);    
        
        //---------------------------------------提问图片-----------------------------
        llUpload = (LinearLayout) findViewById(R.id.llUpload);
        noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
        noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Each path becomes an item whose original and zoom file names are both that path; without
        // an "images" extra, data_list stays null and getFiles returns an empty array.
        drr = (List) bundle.getParcelableArrayList("images");
        if(drr!=null){
        data_list = Collections.synchronizedList(new ArrayList<ImageUploadItem>());
        for(String str : drr){
        	ImageUploadItem su= new ImageUploadItem();
        	su.setFileName(str);
        	su.setZoomFileName(str);
        	su.setBmp(BitmapTool.getLoacalBitmap(str));
        	data_list.add(su);
        }
        }
        // The grid has no scrolling of its own, so its height is set to fit every row: rows =
        // ceil(count/4) at 72dp each. For example, 5 images give 5/4+1 = 2 rows, so 144dp is
        // converted to pixels.
        if(data_list!=null && data_list.size()>0){
        	llUpload.setVisibility(View.VISIBLE);
        	noScrollgridview.setVisibility(View.VISIBLE);
     	    adapter = new ImageSelectResultAdapter(this,data_list);
     	    adapter.setOnlyView(true);
            noScrollgridview.setAdapter(adapter);
            noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0,View arg1, int arg2, long arg3) {
                	Intent intent=new Intent(QuestionPostConfirm.this,ImageResultList.class);
            		Bundle bundle = new Bundle();
    				// Opens the viewer at the tapped position in view-only mode, passing the
    				// original path list rather than the item objects.
    				bundle.putInt("ID", arg2);
    				bundle.putBoolean("onlyView", true);
    				bundle.putParcelableArrayList("drr", (ArrayList) drr);
    				intent.putExtras(bundle);
    				startActivity(intent);
                }
            });
            int paddingTop = Util.dip2px(this, 72);
            ViewGroup.LayoutParams lp=noScrollgridview.getLayoutParams();
            int iSize = data_list.size();
            int n = iSize%4==0?iSize/4:iSize/4+1;
            lp.height = n*paddingTop;
        }

    	             
     	//---------------------------------------顶部按钮-----------------------------
        
        back=(Button) findViewById(R.id.back);
        // Back and Cancel behave the same: while posting, the exit goes through the confirmation
        // dialog; otherwise the screen closes with the slide-out animation.
        back.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View v) {
    			if(isPosting){
    				dialog();
    			}else{
	    			finish();
					overridePendingTransition(0, R.anim.left2right);
    			}
            }
        });
        search=(Button) findViewById(R.id.search);
        search.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                intent=new Intent(QuestionPostConfirm.this,Search.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right2left, R.anim.hold);
            }
        });

        set=(Button) findViewById(R.id.set);
        set.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                intent=new Intent(QuestionPostConfirm.this,Set.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right2left, R.anim.hold);
            }
        });
        
     	//---------------------------------------底部按钮-----------------------------
        btnPost = (Button)this.findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View v) {
    			if(isPosting){
    				Toast.makeText(QuestionPostConfirm.this, "正在处理中，请稍后再提交", Toast.LENGTH_SHORT).show();
    			}else{
    			    postQuestion();
    			}
            }
        });
        
        btnCancel = (Button)this.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View v) {
    			if(isPosting){
    				dialog();
    			}else{
	    			finish();
					overridePendingTransition(0, R.anim.left2right);
    			}
            }
        });

    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the progress-polling timer so its task stops posting to the handler after the
		// Activity is gone.
		stopRefreshTimer();
	}

	/**
	 * Shows the progress dialog and marks posting before starting the thread; the handler
	 * dismisses the dialog once a result message arrives. Title and content pass through
	 * ConvertHtmlChar, and the zoom file paths go with them. Only the add path sends the question
	 * type id.
	 */
	private void postQuestion() {
		processDialog.show();
		isPosting = true;
		if(mPNo < 1){
			String[] files = getFiles();
			AddQuestionThread threadPost = new AddQuestionThread(mUserPNo,PublicSystem.ConvertHtmlChar(mTitle),PublicSystem.ConvertHtmlChar(mContent),files,mQuestionTypeID);
			threadPost.start();
		}
		else{
			String[] files = getFiles();
			UpdateQuestionThread threadUpdate = new UpdateQuestionThread(mPNo,mUserPNo,PublicSystem.ConvertHtmlChar(mTitle),PublicSystem.ConvertHtmlChar(mContent),files);
			threadUpdate.start();
		}
	}

	/**
	 * Collects each item's zoom file name in list order; null or empty data_list yields a
	 * zero-length array rather than null.
	 */
	private String[] getFiles() {
		ArrayList<String> lFile = new ArrayList<String>();
		if(data_list != null && data_list.size() > 0){
			for(ImageUploadItem item : data_list){
				lFile.add(item.getZoomFileName());
			}
		}
		String[] files = new String[lFile.size()];
		lFile.toArray(files);
		return files;
	}
	/**
	 * Restarts the counters and begins at index 0. Items in status 1 (uploaded) or 2 (in progress)
	 * are skipped by moving on through uplaodNextItem.
	 */
	private void startUploadFile() {		
		if(data_list != null && data_list.size() >= 1){
			isPosting = true;
			mUploadCount = 0;
			mUploadSuccCount = 0;
			mImageUploadItem = data_list.get(0);			
			mCurrentIndex = 0;
			// 0: not yet uploaded, -1: failed or cancelled
			if(mImageUploadItem.getStatus() == 0 || mImageUploadItem.getStatus() == -1){
				uploadItem(mImageUploadItem);
			}else{
				uplaodNextItem();
			}
		}
	}
	/**
	 * Advances to the next item that still needs uploading, skipping the others by recursing. When
	 * the index is already on the last item, it signals completion instead. Example with statuses
	 * [1,0,1]: index 0 is skipped, index 1 uploads, and its done message returns here; index 2 is
	 * skipped, and at the last index Msg_UploadComplete is sent.
	 */
	private void uplaodNextItem() {
		if(mCurrentIndex < data_list.size()){
			if(mCurrentIndex == data_list.size()-1){
				handler.sendEmptyMessage(Msg_UploadComplete);
			}else{				
				mCurrentIndex = mCurrentIndex + 1;
				mImageUploadItem = data_list.get(mCurrentIndex);			
				if(mImageUploadItem.getStatus() == 0 || mImageUploadItem.getStatus() == -1){
					uploadItem(mImageUploadItem);
				}else{
					uplaodNextItem();
				}
			}
		}		
	}
	
	private void uploadItem(ImageUploadItem item){
		// A fresh ID per upload, shared with the refresh timer's percent lookup.
		mUploadID = mUserPNo + "_" + System.currentTimeMillis();
		mUploadCount = mUploadCount+1;
		String file = item.getZoomFileName();
		File f = new File(item.getZoomFileName());
		// The server-side key is the bare file name without its directory; together with the
		// timestamp, it is the input to the request signature.
		String fileKey = f.getName();
		
		String ts = Long.toString(System.currentTimeMillis());
		String[] args= {fileKey,ts};			
		Map<String, String> params = new HashMap<String, String>();      
		params.put("file", fileKey);
		params.put("ran", ts);  
		params.put("access_token", appState.getAccessToken());
		params.put("sign", tool.GetSN(args));
		params.put("SourceType", String.valueOf(9));
		
		String uploadUrl = "http://api.questions.example/V1/Upload/UploadImage.aspx" + "?UploadID=" + mUploadID + "&ts=" + ts;
		uploadUtil.uploadFile( file,fileKey,uploadUrl, params); 
		// Status 2 marks the item as in progress, so a restart skips it and the exit dialog can
		// reset it to -1.
		item.setStatus(2);
		// Only the first call actually creates the timer; later uploads reuse the same polling
		// task, which reads whatever mUploadID currently holds.
		this.startRefreshTimer();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held Back key is handled; repeats are consumed without
		// effect, and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(isPosting){
				dialog();
			}else{
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/************弹出框*****************/
	protected void dialog() {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("正在提交中，确定要退出此窗口吗？");
			builder.setTitle("提示");
			// Confirming detaches the upload listener so later callbacks no longer reach this
			// Activity. Items still in status 2 are set back to -1 so a later pass retries them.
			builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					uploadUtil.setOnUploadProcessListener(null);
					if(data_list != null){
						for(ImageUploadItem item : data_list){
							if(item.getStatus() == 2){
								item.setStatus(-1);
							}
						}
					}
					dialog.dismiss();
					finish();	
					overridePendingTransition(0, R.anim.left2right);
				}
			});
			builder.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	private class PostThread extends Thread {
		private int userPNo;
		private String title = "";
		private String content = "";
		private String imageIDs = "";
		public PostThread(int userPNo,String title,String content,String imageIDs){
			this.userPNo = userPNo;
			this.title = title;
			this.content = content;
			this.imageIDs = imageIDs;
		}
		@Override
		public void run() {
	    	// Runs on the worker thread. The device's ANDROID_ID and the stored area id (0 when
	    	// absent) go with the request.
	    	String androidID = Settings.Secure.getString(QuestionPostConfirm.this.getContentResolver(), Settings.Secure.ANDROID_ID);
			int cityID = sharePre.getInt("AREA_ID", 0);
			ResultData rData = manQuestion.postQuestion(title,content,userPNo,androidID,cityID,imageIDs);
			
			if(rData.isSucc()){
				handler.sendEmptyMessage(Msg_PostSucc);
			}else{
				// The ResultData travels in obj so the handler can turn its error code into a
				// message.
				Message msg = new Message();
				msg.what = Msg_PostFail;
				msg.obj = rData;
				handler.sendMessage(msg);
			}	
		}
	}

	private class AddQuestionThread extends Thread {
		private int userPNo;
		private String title = "";
		private String content = "";
		private String[] files = null;
		private int typeID = 0;
		public AddQuestionThread(int userPNo,String title,String content,String[] files,int typeID){
			this.userPNo = userPNo;
			this.title = title;
			this.content = content;
			this.files = files;
			this.typeID = typeID;
		}
		@Override
		public void run() {
	    	// Same flow as PostThread, but it sends the file path array and the question type
	    	// instead of a joined image-id string.
	    	String androidID = Settings.Secure.getString(QuestionPostConfirm.this.getContentResolver(), Settings.Secure.ANDROID_ID);
			int cityID = sharePre.getInt("AREA_ID", 0);
			ResultData rData = manQuestion.addQuestion(title,content,userPNo,androidID,cityID,files,typeID);
			
			if(rData.isSucc()){
				handler.sendEmptyMessage(Msg_PostSucc);
			}else{
				Message msg = new Message();
				msg.what = Msg_PostFail;
				msg.obj = rData;
				handler.sendMessage(msg);
			}	
		}
	}
	private class UpdateQuestionThread extends Thread {
		private int questionPNo;
		private int userPNo;
		private String title = "";
		private String content = "";
		private String[] files = null;
		public UpdateQuestionThread(int questionPNo,int userPNo,String title,String content,String[] files){
			this.questionPNo = questionPNo;
			this.userPNo = userPNo;
			this.title = title;
			this.content = content;
			this.files = files;
		}
		@Override
		public void run() {
			// Updates by question number and sends no device or area data; the result reaches the
			// handler through the same success and failure codes as adding.
			ResultData rData = manQuestion.updateQuestion(questionPNo, userPNo, title, content, files);
			if(rData.isSucc()){
				handler.sendEmptyMessage(Msg_PostSucc);
			}else{
				Message msg = new Message();
				msg.what = Msg_PostFail;
				msg.obj = rData;
				handler.sendMessage(msg);
			}	
		}
	}
	protected void onPause() {
		super.onPause();
		StatService.onPause(this); // 统计时长
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this); // 统计时长
	}
	
	/**
	 * Codes 999000, 1 and 2 each map to their own string resource. Any other code, including the
	 * -1 the handler uses when no ResultData is attached, gets the common message.
	 */
	private String getPostErrorMsg(int errorCode) {
		String errorMsg = "";
		if(errorCode == 999000)
			errorMsg = getText(R.string.msg_postquestion_networkerror).toString();
		else if(errorCode == 1)
			errorMsg = getText(R.string.msg_postquestion_fast).toString();
		else if(errorCode == 2)
			errorMsg = getText(R.string.msg_postquestion_noscore).toString();
		else
			errorMsg = getText(R.string.msg_postquestion_common).toString();
		return errorMsg;
	}
	/**
	 * Created on the Activity's thread, so all status changes and adapter refreshes posted from
	 * workers, upload callbacks and the timer run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_PostFail:
				isPosting = false;
				int errcode = -1;
				if(msg.obj!=null){
					ResultData rd = (ResultData) msg.obj;
					errcode = rd.getErrorCode();					
				}			
				String message = getPostErrorMsg(errcode);
				Toast.makeText(QuestionPostConfirm.this, message, Toast.LENGTH_SHORT).show();
				break;
			case Msg_PostSucc:
				// Clears the Bimp state, then returns RESULT_OK with the current intent field to
				// the caller and closes the screen.
				Bimp.clear();
				Toast.makeText(QuestionPostConfirm.this, "提交成功。我们将尽快回复您的问题！您可在“我的问题”中查看回复结果", Toast.LENGTH_LONG).show();
				isPosting = false;
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(0, R.anim.left2right);
				break;
			case MSG_UPLOAD_INIT_PROCESS:{
				// The upload reported its start, so the current item is shown as in progress; the
				// file size in arg1 is not used.
				mImageUploadItem.setStatus(2);
				adapter.notifyDataSetChanged();
			}
				break;
			case MSG_UPLOAD_IN_PROCESS:{
				adapter.notifyDataSetChanged();
			}
				break;
			case MSG_UPLOAD_FILE_DONE:{
				if(mImageUploadItem != null){
					// arg1 == 1 counts as success, and obj must then hold the server's numeric
					// image id as text.
					if(msg.arg1 == 1){
						String resultID = msg.obj.toString();
						int iResult = Integer.parseInt(resultID);
						mImageUploadItem.setStatus(1);
						mImageUploadItem.setUploadResultID(iResult);
						adapter.notifyDataSetChanged();
						
						String fileName = mImageUploadItem.getFileName();
						String fileNameZoom = mImageUploadItem.getZoomFileName();
						mUploadSuccCount = mUploadSuccCount + 1;
						// The next upload is started before the local cache copy, so a failed copy
						// cannot stall the queue.
						uplaodNextItem();
						
						try {
							String imageType = Util.getExtensionName(fileName);
							if(imageType.length()>0){
								imageType = "." + imageType;
							}
							if(Util.existSDCard()){
								String sdcardStr = Environment.getExternalStorageDirectory().getAbsolutePath();
								String dirStr = sdcardStr + "/sydara/dgwq/cache/";
								// Names come from the server id plus the original extension. For
								// example, id 42 and "a.jpg" give QuestionImage_42.jpg and
								// QuestionImage_42_zoom.jpg, and both are copied from the zoom
								// file.
								String fullFileName = dirStr + "QuestionImage_" + iResult + imageType;
								String fullFileNameZoom = dirStr + "QuestionImage_" + iResult + "_zoom" + imageType;
								
								File dir = new File(dirStr); 
								if (!dir.exists()) {
									dir.mkdirs();
								}
								Util.copyFile(fileNameZoom,fullFileName);
								Util.copyFile(fileNameZoom,fullFileNameZoom);
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}else{
						mImageUploadItem.setStatus(-1);
						adapter.notifyDataSetChanged();
						uplaodNextItem();
					}					
				}else{
					// Returning here skips the progress-dialog dismissal at the end of the switch.
					return;
				}

			}
				break;	
			case Msg_UploadComplete:{
				stopRefreshTimer();
				boolean allPostSucc = true;
				mImageIDs = "";
				for(ImageUploadItem item : data_list){
					// Builds "id;" for each item in order until it meets the first item not in
					// status 1. For example, ids 15 and 16 both uploaded give "15;16;". Any item
					// not in status 1 stops the question from being posted.
					mImageIDs = mImageIDs + item.getUploadResultID() + ";";
					if(item.getStatus() != 1){
						allPostSucc = false;
						break;
					}
				}
				if(allPostSucc){
					postQuestion();
				}else{
					Toast.makeText(QuestionPostConfirm.this, "文件上传失败，请再次提交", Toast.LENGTH_LONG).show();
					isPosting = false;
				}
			}
				break;		
			case Msg_RefreshProgress:{
				mImageUploadItem.setProgress(msg.arg1);
				adapter.notifyDataSetChanged();
			}
				break;
			}
			// Runs after every message code, including progress refreshes, so any handled message
			// closes the progress dialog.
			processDialog.dismiss();
		};
	}; 

	@Override
	public void onDelete(Object obj) {
		
	}
	@Override
	public void onUploadDone(int responseCode, String message) {
		try {
			// Upload callbacks only forward their values as messages; status and adapter changes
			// happen in the handler.
			Message msg = Message.obtain();
			msg.what = MSG_UPLOAD_FILE_DONE;
			msg.arg1 = responseCode;
			msg.obj = message;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void onUploadProcess(int uploadSize) {
		try {
			Message msg = Message.obtain();
			msg.what = MSG_UPLOAD_IN_PROCESS;
			msg.arg1 = uploadSize;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void initUpload(int fileSize) {
		try {
			Message msg = Message.obtain();
			msg.what = MSG_UPLOAD_INIT_PROCESS;
			msg.arg1 = fileSize;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/****************提示*********************************/
	protected void dialog(String msg) {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg);
			builder.setTitle("提示");
			builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Polls the upload percent every 500 ms from the start; negative values are ignored, and each
	 * other reading updates the current item's progress through Msg_RefreshProgress.
	 */
	private void startRefreshTimer() {
		if (timer == null) {
			timer = new Timer();
			TimerTask timertask = new TimerTask() {
				@Override
				public void run() {
					int percent = UploadUtil.getUploadPercent(mUploadID);
					if(percent >= 0){
						Message msg = Message.obtain();
						msg.what = Msg_RefreshProgress;
						msg.arg1 = percent;
						handler.sendMessage(msg);
					}
				}
			};
			timer.scheduleAtFixedRate(timertask, 0, 500);
		}
	}   
    /**
     * Cancels the timer if one exists; the field keeps its reference afterwards.
     */
    private void stopRefreshTimer(){
		if(timer != null)
			timer.cancel();
	}
}
