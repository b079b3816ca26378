/*
 * Plays one video item with its text details, a vote bar and a comment section. onCreate reads the
 * "url" and "id" extras, starts fetching a saved playback position, prepares a MediaPlayer
 * asynchronously onto a SurfaceView, and starts a loader thread (run) for the item itself. The
 * worker threads here do not touch views; they set fields such as dataItemData, listComment and
 * attitudeData, then post message codes to the one handler, which updates the UI and chains the
 * attitude and comment loads. A 10-second timer advances a local clock that relabels comment times
 * and ends their edit window, and the back key saves the playback position before finishing.
 */
package com.sydara.dgwq.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.controls.ListViewForScrollView;
import com.sydara.dgwq.controls.VideoControllerView;
import com.sydara.dgwq.listener.RefreshCommentListener;
import com.sydara.dgwq.util.CommentAttitudeData;
import com.sydara.dgwq.util.CommentImageItem;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.DataItemData;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.FavoriteSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TrainingSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.CommentListAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrainingDetail extends Activity implements  Runnable, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControl, RefreshCommentListener, RecognizerDialogListener{
	/**
	 * Message codes for the handler; the int values only have to be distinct from one another,
	 * including the instance constants declared further down.
	 */
	private static final int Msg_View=0;
	private static final int Msg_ViewCommentCount=2;
	private final static int MSG_ViewAd = 100;
	private static final int MSG_ShareSucc = 111;
	private static final int MSG_ShareFail = 222;
	private static final int MSG_ShareStart = 333;
	private static final int MSG_ShareVerifyError = 444;
	private static final int MSG_Favorite = 3;
	private static final int MSG_UnFavorite = 4;
	private static final int Msg_ViewFavorite = 5;
	private static final int Msg_GetRelationDataItemSucc = 6;
	private static final int MSG_CommentAttitudeSucc = 555;
	private static final int MSG_PostCommentAttitudeSucc = 556;
	private static final int Msg_Error=-1;
	/**
	 * Posted by the timer on each 10-second tick.
	 */
	private final static int Msg_RefreshTime = 1000;//更新时间
	private MyApp appState;
	private DataItemSystem dataItemSystem;
	private DataItemData dataItemData;
	private LinearLayout llLoading, llContent, llCommentPost, llTopComment;
	private RelativeLayout llVideo;
	private TextView tv_title,tv_content,tv_date, tvCommentGoodCount, tvCommentBadCount, tvMoreComment, tv_Comment;
	private ImageView ivCommentGood, ivCommentBad, line;
	private ScrollView scroll;
	private ToolSystem manTool;
	private FavoriteSystem manFavorite;
	private CommentSystem commentSystem;
	private Button btnCommentPost;
	private ImageButton btnAudioContent;
	private EditText etCommentContent;
	private LinearLayout llAllContent;
	private ProgressDialog processDialog;
	
	private List<CommentItem> listComment;
	private CommentListAdapter adapterComment;
	
	private VideoControllerView controller;
	private MediaPlayer player;
	private SurfaceView videoSurface;
	private FrameLayout flVideo;
	private int mPositionWhenPaused = -1;
	private RecognizerDialog isrDialog = null;  
	private Bundle bundle;
    private Intent intent ;
    private Timer timer;
	
	private Handler scrollBottom = new Handler();
	private ProgressBar pb;
	
	
	/**
	 * Keeps a click and a focus change on the comment box from queuing two delayed scrolls; the
	 * delayed runnable in scrollBottom clears it.
	 */
	private boolean mIsScrolling = false;
	/**
	 * Both dataID and id get the "id" extra; id is used to load the item and dataID for comments,
	 * votes and playback position.
	 */
	private int dataID=0;
	private int id = 0;
	/**
	 * The handler fills the title, content and date views only while this equals 2001.
	 */
	private int dataType=2001;
	/**
	 * Empty means the title and content are shown as plain text; otherwise they are parsed as
	 * HTML.
	 */
	private String KeyPattern = "";
	/**
	 * doFavorite and doUnFavorite are read by the MSG_Favorite and MSG_UnFavorite cases to choose
	 * the success or failure toast.
	 */
	private boolean doFavorite=false;
	private boolean doUnFavorite=false;
	private boolean mFavoriteFlag = false;
	
	private final int MSG_ImageDownloadSucc=8;
	private final int MSG_ImageDownloadFail=9;
	private final int Msg_PostCommentFail=10;
	private final int Msg_PostCommentSucc=11;
	private final int Msg_GetCommentSucc=12;
	private final int Msg_GetVideoPositionSucc=13;
	
	
    /**
     * Runs on a worker thread. attitudeData is stored before MSG_CommentAttitudeSucc is posted, so
     * the handler reads the new value; a failed result or an exception posts nothing and leaves
     * the vote bar as it was.
     */
    Runnable run_getCommentAttitudeInfo=new Runnable(){
    	@Override
    	public void run(){
    		try{
    			ResultData rd = commentSystem.getCommentAttitudeInfo(appState.getPNo(), appState.DeviceID, dataType, dataID);
    			if(rd.isSucc()){
    				attitudeData = (CommentAttitudeData) rd.getData();
    				handler.sendEmptyMessage(MSG_CommentAttitudeSucc);
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    };
    private CommentAttitudeData attitudeData;
    private PublicSystem manPub;
	/**
	 * Time of the last new-comment submission, used for the 10-second throttle; edits of existing
	 * comments do not check or set it.
	 */
	private long mLastPostCommentTime = 0;
	/**
	 * The attitude (1 for good, 2 for bad) of the last vote sent; the reply case in the handler
	 * reads it to choose which count to increase.
	 */
	private int mAttitude=-1;
	/**
	 * Set before a vote thread starts and cleared in that thread's finally block, so only one vote
	 * request runs at a time.
	 */
	private boolean mPostAttituding = false;
	/**
	 * True from a submit click until the handler receives Msg_PostCommentSucc or
	 * Msg_PostCommentFail, blocking further submits meanwhile.
	 */
	private boolean isPostingComment = false;
	private TrainingSystem manTraining;
    private ListViewForScrollView lvComment;
    private LinearLayout llCommentGood, llCommentBad ,llAttitude ;
    private boolean mFullScreen=false;
    /**
     * Saved playback position from the server, in milliseconds; 0 means playback starts at the
     * beginning.
     */
    private int mSeekPos = 0;
    private String mVideoUrl = "";
    /**
     * Starts at device time, is replaced by the server time after each successful comment load,
     * and then grows by 10000 on every timer tick.
     */
    private long mCurrentTime = new Date().getTime();//当前服务器时间
    /**
     * Above 0, the post button updates this comment instead of posting a new one; onEdit sets it,
     * and onCancel or a successful post clears it.
     */
    private int mEditPKID = 0;//编辑中的主键
    /**
     * Example: last action at T and mCurrentTime at T+61000 gives 61 s, which is over 60, so
     * RefreshTimeView sets the comment's status to 0.
     */
    private int mAllowModifySeconds = 60;//允许修改时间（秒）
    /**
     * mPrivateFlag and mPushFlag are copied from onEdit and sent unchanged with the update.
     */
    private int mPrivateFlag = 0;
    private int mPushFlag = 0;
    /**
     * Allows one reopen after a player error; onPrepared clears it, so the next error after a
     * successful prepare can reopen again.
     */
    private boolean mErrorReopened = false;
    /**
     * Set only when the player was actually playing at pause time, so onRestart re-prepares only
     * in that case.
     */
    private boolean mStoppedOnPause = false;
	
	/**
	 * Sets up the window, the helpers and the speech dialog, then builds the player and views only
	 * when a non-blank url is passed; the item loader and the timer start last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the window throws; the
        // fullscreen flag is set at the same point.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.training_detail);
        appState = ((MyApp) getApplicationContext());
		dataItemSystem=new DataItemSystem();
		manTool=new ToolSystem();
		manFavorite=new FavoriteSystem();
        commentSystem = new CommentSystem();
        manPub = new PublicSystem();
        manTraining = new TrainingSystem();
        processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		// Recognition results and errors come back to this activity's onResult and onError.
		isrDialog = new RecognizerDialog(this, mInitListener);//初始化语音输入对话框  
		//设置语音识别是说监听集  
		isrDialog.setListener(this);
		//设置语音识别参数  
		Util.SetSpeechParameter(isrDialog); 
		//获取传过来的类型ID和数据ID
		 intent=getIntent();
	     bundle=intent.getExtras();
	     // A missing or blank url ends onCreate here, before the player, views, listeners, loader
	     // thread and timer are set up.
	     String url = bundle.getString("url");
	     if(url == null || url.trim().length() <1)
	    	 return;
	     mVideoUrl = url;
	     id = bundle.getInt("id");
	     dataID = id;
	     // The position request runs in parallel with preparing; its value reaches mSeekPos
	     // through the handler, and onPrepared seeks only if it has arrived by then.
	     getVideoPosition(appState.getPNo(), id);
	     flVideo = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
	     videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
	     SurfaceHolder videoHolder = videoSurface.getHolder();
	     videoHolder.addCallback(this);
	     player = new MediaPlayer();
	     controller=new VideoControllerView(TrainingDetail.this);
	     // The prepared listener is registered before openVideo calls prepareAsync, so the
	     // prepared callback has a receiver.
	     player.setOnPreparedListener(TrainingDetail.this);
	     openVideo(url);
	     player.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// reset() returns the player to the idle state. That state is required before
				// setDataSource can be called again, so the same URL is reopened from scratch once
				// until the next successful prepare.
				mp.reset();
				if(!mErrorReopened){
					mErrorReopened = true;
					openVideo(mVideoUrl);
				}
				System.out.println("OnErrorListener:"+what);
				return false;
			}
		});
	     // Hides the loading overlay that onPrepared leaves visible while it seeks to the saved
	     // position.
	     player.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				setLoadingVisible(false);
			}
		});
	     
		llVideo = (RelativeLayout) findViewById(R.id.llVideo);
		llContent = (LinearLayout) findViewById(R.id.llContent);
		scroll = (ScrollView) findViewById(R.id.scroll);
		tv_title=(TextView)findViewById(R.id.path);
		tv_content=(TextView)findViewById(R.id.tv_data_content);
		tv_date=(TextView)findViewById(R.id.tv_date);
		line=(ImageView)findViewById(R.id.line);
		llAttitude = (LinearLayout) findViewById(R.id.llAttitude);
		llCommentGood = (LinearLayout) findViewById(R.id.llCommentGood);
		llCommentBad = (LinearLayout) findViewById(R.id.llCommentBad);
		ivCommentGood = (ImageView) findViewById(R.id.ivCommentGood);
		tvCommentGoodCount = (TextView) findViewById(R.id.tvCommentGoodCount);
		ivCommentBad = (ImageView) findViewById(R.id.ivCommentBad);
		tvCommentBadCount = (TextView) findViewById(R.id.tvCommentBadCount);
		llTopComment = (LinearLayout) findViewById(R.id.llTopComment);
		tvMoreComment = (TextView) findViewById(R.id.tvMoreComment);
		lvComment = (ListViewForScrollView) findViewById(R.id.lvComment);
		llCommentPost = (LinearLayout) findViewById(R.id.llCommentPost);
		etCommentContent = (EditText) findViewById(R.id.etCommentContent);
		llAllContent = (LinearLayout)findViewById(R.id.llAllContent);
		tv_Comment = (TextView) findViewById(R.id.tv_Comment);
		pb = (ProgressBar)findViewById(R.id.pb);
		llLoading = (LinearLayout) findViewById(R.id.llLoading);
		// Stays visible until the handler processes Msg_View or Msg_Error.
		processDialog.show();
		btnCommentPost = (Button) findViewById(R.id.btnCommentPost);
		btnCommentPost.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order: logged in (PNo of 1 or more), no post already running,
				// non-blank text, then edit or new post.
				int userPNo = appState.getPNo();
				if(userPNo<1){//未登录
					Toast.makeText(TrainingDetail.this, getText(R.string.msg_comment_nologin), Toast.LENGTH_LONG).show();
					openLogin();
				}else if(isPostingComment){
					Toast.makeText(TrainingDetail.this, "正在提交评论中，请稍后再试。", Toast.LENGTH_SHORT).show();
				}else{
					String strContent = etCommentContent.getText().toString();
					if(strContent.trim().length()<1){
						Toast.makeText(TrainingDetail.this,"必须输入评论内容", Toast.LENGTH_SHORT).show();
					}else{
						Util.hideSoftInput(TrainingDetail.this);
						// The edit path does not apply the 10-second throttle.
						if(mEditPKID>0){//编辑中
							processDialog.show();
							isPostingComment = true;
					    	UpdateCommentThread thread =new UpdateCommentThread(mEditPKID, strContent);
					    	thread.start();
						}else{
							// Example: a post at time t blocks clicks until t+10000 ms; one at
							// t+9500 only shows the toast. The time is recorded when the thread
							// starts, not when the server accepts the comment.
							if(System.currentTimeMillis()-mLastPostCommentTime<10000){
								Toast.makeText(TrainingDetail.this, getText(R.string.msg_more_fast_post), Toast.LENGTH_SHORT).show();
							}else{
								processDialog.show();
								isPostingComment = true;
								mLastPostCommentTime = System.currentTimeMillis();
						    	PostCommentThread thread =new PostCommentThread(strContent);
						    	thread.start();
							}
						}
					}
				}
			}
		});
		// Click and focus both call scrollBottom so the input area is brought into view.
		etCommentContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!mIsScrolling){
					mIsScrolling = true;
					scrollBottom();
				}
			}
		});
		etCommentContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(!mIsScrolling){
						mIsScrolling = true;
						scrollBottom();
					}
				}
				
			}
		});
		//输入
		btnAudioContent = (ImageButton) findViewById(R.id.btnAudioContent);
		btnAudioContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Focus comes first because onResult inserts recognized text only into a focused
				// comment box.
				etCommentContent.requestFocus();
				showIsrDialog();
			}
		});
		// 1 marks a good vote and 2 a bad vote, the same values the handler compares.
		llCommentGood.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCommentAttitude(1);
			}
		});
		llCommentBad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCommentAttitude(2);
			}
		});
		// The loader thread runs this activity's run method.
		Thread thread =new Thread(this);
    	thread.start();
    	// First tick after 10 s, then every 10 s, on the timer's own thread. Each tick advances
    	// the local clock by exactly one period, so it tracks server time between comment reloads.
    	timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
            	mCurrentTime=mCurrentTime+10000;
            	RefreshTimeView(listComment);
            	handler.sendEmptyMessage(Msg_RefreshTime);
            }
        }, 10000, 10000);
	}
	
	/**
	 * Rebuilds each comment's relative time label from its create time against mCurrentTime, using
	 * an empty label when the create time is not positive. It also changes status 1 to 0 once the
	 * edit window has passed. A null or empty list returns at once. Only item data changes here;
	 * the labels appear when the list next redraws.
	 */
	private void RefreshTimeView(List<CommentItem> list){
    	if(list==null || list.size()<1) return;
    	for(CommentItem item:list){
    		long time = item.getCreateDateLong();
    		if(time>0){//创建时间
    			item.setCustomCreateDate(Util.getTimeText(time, mCurrentTime));
    		}else{
    			item.setCustomCreateDate("");
    		}
    		//是否可编辑
    		if(item.getStatusID()==1 && item.getLastActionTimeLong()>0){//有修改时间
    			// Integer division: 60999 ms gives 60, which is not over the limit; 61000 ms gives
    			// 61, which is.
    			if((mCurrentTime - item.getLastActionTimeLong())/1000 > mAllowModifySeconds){//超过可编辑时间
    				item.setStatusID(0);
    			}
    		}
    	}
    }
	
	/**
	 * Ignores non-positive times so a missing server time keeps the local clock running.
	 */
	private void SetCurrentTime(long time){
		if(time>0) mCurrentTime = time;
	}

	/**
	 * setDataSource is valid only in the idle state, which is why the error listener calls reset
	 * before reopening. prepareAsync returns at once and onPrepared follows later. Any exception
	 * is only printed, leaving the player unprepared.
	 */
	private void openVideo(String url) {
		try {
			player.setDataSource(TrainingDetail.this, Uri.parse(url));
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	@SuppressWarnings("deprecation")
	protected void dialog() {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(TrainingDetail.this);
			builder.setMessage("视频已播完").setTitle("提示").setPositiveButton("重播", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			builder.create().show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override  
    protected void onPause() {  
        super.onPause();  
        try{
        	if (player.isPlaying()) {
	            player.stop();
	            mStoppedOnPause = true;
	        }
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }  
  
    @Override  
    protected void onRestart(){  
        super.onRestart();  
        if(mStoppedOnPause){
        	mStoppedOnPause = false;
        	setLoadingVisible(true);
        	try{player.prepareAsync();}catch(Exception ex){ex.printStackTrace();}
        }
         
    }  
	@Override  
    public void onResume() {  
        super.onResume(); 
    }  
	
	/**
	 * On success, saves the raw XML to history on another thread and posts Msg_View with no obj,
	 * so isHistory stays false. On failure it parses the cached XML; if that works, Msg_View
	 * carries true, otherwise Msg_Error carries the exception message. Exceptions are printed and
	 * post nothing, so the progress dialog stays up.
	 */
	@Override
	public void run() {
		try {
				ResultData data=dataItemSystem.getDataItem(id, "");
				if(data.isSucc()){
					dataItemData=(DataItemData) data.getData();
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(id, dataType, data.getXml(), TrainingDetail.this);
					saveHistory.start();
		 			handler.sendEmptyMessage(Msg_View);
				}else{
					//取缓存
					String xml=manTool.getHistory( id,  dataType, this);
					dataItemData=dataItemSystem.readItemDataXML(xml);
					if(dataItemData!=null){
						Message msg=new Message();
		 				msg.obj=true;
		 				msg.what=Msg_View;
		 				handler.sendMessage(msg);
					}else{
						Message msg=new Message();
		 				msg.obj=data.getExceptionMessage();
		 				msg.what=Msg_Error;
		 				handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	private void SetFavoriteView(boolean inFavorite){
	}
	 
	//加载评论
    private Runnable run_LoadTopComment=new Runnable(){  
     	  @Override  
     	  public void run()  {  
     		 	int pageIndex=1;
     			try {
     				ResultData result= commentSystem.getCommentByDestPNo(dataType, dataID, appState.getPNo(), pageIndex);//编号和传递的ID相等(dataID)
			    	if(result.isSucc()){
			    		SetCurrentTime(commentSystem.CurrentTime);
			    		listComment = (List<CommentItem>) result.getData();
			    		handler.sendEmptyMessage(Msg_GetCommentSucc);
			    	}else{
			    		listComment =new ArrayList<CommentItem>();
			    	}
				} catch (Exception e) {
					
					e.printStackTrace();
				}
      	  }  
    };  

    /**
     * Each call starts a new thread; it is called after non-cached item data is shown and after a
     * vote is accepted.
     */
    public void getCommentAttitudeInfo(){
    	Thread t = new Thread(run_getCommentAttitudeInfo);
    	t.start();
    }
	
	 /**
	  * Maps 999000 to network_error and 1 to msg_more_fast_post; any other code, including -1 when
	  * no result came back, gives the common message.
	  */
	 private String getPostErrorMsg(int errorCode){  
  	   String result="";
       if(errorCode==999000)
    	   result = getText(R.string.network_error).toString();
       else if(errorCode==1)
    	   result = getText(R.string.msg_more_fast_post).toString();
       else
    	   result = getText(R.string.msg_postcomment_common).toString();  
       return result;
  	}
	 
    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread;
     * worker results reach the views only through here.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
 	    //接收消息并处理消息  
		public void handleMessage(Message msg) {
     		// Becomes true only when the loader posts Msg_View with obj true, which it does for
     		// cached data.
     		boolean isHistory=false;
     		switch(msg.what){
     			case Msg_View:
     					if(msg.obj!=null){
     						isHistory=(Boolean)msg.obj;
     					}
     					if(dataType==2001){
     						// Without item data the dialog is dismissed and the case returns
     						// before comments are loaded.
     						if(dataItemData==null){
     							processDialog.dismiss();
     							return;
     						}
     						if(KeyPattern.length() < 1){
     							tv_title.setText(dataItemData.getTitle());
     							tv_content.setText(dataItemData.getContent());
				        		tv_date.setText(dataItemData.getTime());
     						}else{
     							tv_title.setText(Html.fromHtml(dataItemData.getTitle())); 
     							// Newlines become br tags because HTML parsing collapses raw line
     							// breaks into spaces.
     							tv_content.setText(Html.fromHtml(dataItemData.getContent().replace("\n", "<br/>"))); 
				        		tv_date.setText(dataItemData.getTime());
     						}

		      			  String summry=dataItemData.getSummary().trim();
		      			  if(summry.length()>0){//有简介时

		      			  }
		      			  line.setVisibility(View.VISIBLE);
		      			  // Cached data shows the history toast and skips the vote-count request.
		      			  if(isHistory){
		      				Toast.makeText(TrainingDetail.this, getString(R.string.history_msg), Toast.LENGTH_SHORT).show();
		      			  }else{
		      				 getCommentAttitudeInfo();
		      			  }
     					}
 	  				  // Comments are loaded for both fresh and cached item data.
 	  				  if(dataItemData!=null){
 	  					  Thread tComment=new Thread(run_LoadTopComment);
 	  					  tComment.start();
 	  				  }
     	    		  processDialog.dismiss();
 					break;
     			case Msg_Error:
     				Toast.makeText(TrainingDetail.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
     				processDialog.dismiss();
     				break;
 	         case Msg_ViewFavorite:
 	        	    SetFavoriteView( mFavoriteFlag);
 	        	 break;
 	         case MSG_Favorite:
 	        	 String strMsg="";
 	        	 if(doFavorite){
 	        		 strMsg="收藏成功";
 	        		 mFavoriteFlag = true;
 	        		 // Also records in this activity's extras bundle that the item is no longer
 	        		 // unfavorited.
 	        		 bundle.putBoolean("isUnFavorite", false);
 	        		 SetFavoriteView(true);
 	        	 }else{
 	        		 strMsg="收藏失败";
 	        	 }
 	        	 
 	        	 Toast.makeText(TrainingDetail.this, strMsg, Toast.LENGTH_SHORT).show();
 	        	 break;
 	         case MSG_UnFavorite:
 	        	 String strMsg2="";
 	        	 if(doUnFavorite){
 	        		 mFavoriteFlag = false;
	        		 strMsg2="取消收藏成功";
	        		 SetFavoriteView(false);
	        	 }else{
	        		 strMsg2="取消收藏失败";
	        	 }
 	        	 
 	        	 Toast.makeText(TrainingDetail.this, strMsg2, Toast.LENGTH_SHORT).show();
 	        	 break;
 	        	 
 	          case Msg_GetRelationDataItemSucc:
 	        	   break;  
     			case Msg_GetCommentSucc:
     				// A null list hides the comment header; otherwise a new adapter is built for
     				// every load, with this activity as the listener that receives onEdit,
     				// onCancel and onChange. The post bar becomes visible only after the first
     				// successful load.
     				if (listComment == null) {
						tv_Comment.setVisibility(View.GONE);
						return;
					} else {
						adapterComment = new CommentListAdapter(TrainingDetail.this, listComment, TrainingDetail.this);
						lvComment.setAdapter(adapterComment);

						scroll.scrollTo(0, 0);
						lvComment.setVisibility(View.VISIBLE);
						llTopComment.setVisibility(View.VISIBLE);
						//底栏
						llCommentPost.setVisibility(View.VISIBLE);
					}
     				break;
     			case Msg_GetVideoPositionSucc:
     				// arg1 carries the position read by GetVideoPositionThread.
     				mSeekPos = msg.arg1;
     				break;
     			case MSG_ShareSucc:
     				Toast.makeText(TrainingDetail.this, "分享成功", Toast.LENGTH_SHORT).show();
     				break;
     			case MSG_ShareFail:
     				Toast.makeText(TrainingDetail.this, "分享失败，请重试", Toast.LENGTH_SHORT).show();
     				break;
     			case MSG_ShareVerifyError:
     				Toast.makeText(TrainingDetail.this, "验证不通过", Toast.LENGTH_SHORT).show();
     				break;
     			case MSG_CommentAttitudeSucc://赞或踩
     				// Shows both counts and highlights only the icon that matches the user's
     				// attitude; values other than 1 or 2 leave both icons as they are.
     				if(attitudeData!=null){
     	     			llAttitude.setVisibility(View.VISIBLE);
     	     			//顶踩数量
     	     			tvCommentGoodCount.setText(String.valueOf(attitudeData.getGoodCount()));
     	     			tvCommentBadCount.setText(String.valueOf(attitudeData.getBadCount()));
     	     			if(attitudeData.getAttitude()==1){
     	     				ivCommentGood.setBackgroundResource(R.drawable.good_comment_pressed);
     	     				tvCommentGoodCount.setTextColor(getResources().getColor(R.color.red));
     	     			}else if(attitudeData.getAttitude()==2){
     	     				ivCommentBad.setBackgroundResource(R.drawable.bad_comment_pressed);
     	     				tvCommentBadCount.setTextColor(getResources().getColor(R.color.red));
     	     			}
     	     		}
     				break;
     			case MSG_PostCommentAttitudeSucc://添加赞或踩返回
     				// rd.getData() must be a Boolean here; true means the vote was recorded.
     				if(msg.obj!=null){
     					ResultData rd = (ResultData) msg.obj;
     					if((Boolean) rd.getData()){
     						String strAMsg = "操作成功";
     						if(attitudeData==null) {
     							attitudeData = new CommentAttitudeData();
     						}
     						// Local update first: with goodCount 5 and mAttitude 1 the view shows
     						// 6 at once; the following getCommentAttitudeInfo then overwrites it
     						// with the server's counts.
     						attitudeData.setAttitude(mAttitude);
     						if(mAttitude==1){
     							strAMsg = "顶成功";
     							attitudeData.setGoodCount(attitudeData.getGoodCount()+1);
     						}else if(mAttitude==2){
     							strAMsg = "踩成功";
     							attitudeData.setBadCount(attitudeData.getBadCount()+1);
     						}
     						handler.sendEmptyMessage(MSG_CommentAttitudeSucc);
     						getCommentAttitudeInfo();
     						Toast.makeText(TrainingDetail.this, strAMsg, Toast.LENGTH_SHORT).show();
     					}else{
     						// A false result with error code 0 means the user has already voted.
     						if((int)rd.getErrorCode()==0){
     							Toast.makeText(TrainingDetail.this, "已经操作过了，不能重复操作", Toast.LENGTH_SHORT).show();
     						}else{
     							Toast.makeText(TrainingDetail.this, "操作失败", Toast.LENGTH_SHORT).show();
     						}
     					}
     				}
     				break;
     			case  Msg_PostCommentSucc://评论返回
     				// Shared by new posts and edits: reloads comments, clears the input and edit
     				// mode, scrolls to y=130, unlocks posting and closes the dialog.
     				Thread thread =new Thread(run_LoadTopComment);//评论重新加载
     		    	thread.start();
     		    	Toast.makeText(TrainingDetail.this, "评论提交成功", Toast.LENGTH_SHORT).show();
     		    	etCommentContent.setText("");
     		    	mEditPKID = 0;
     		    	scroll.scrollTo(0, 130);
     		    	isPostingComment = false;
     		    	processDialog.dismiss();
     		    	break;
     			case  Msg_PostCommentFail:
     				// Stays -1 when no ResultData is attached, which maps to the common error
     				// text.
     				int errcode = -1;
     				if(msg.obj!=null){
     					ResultData rdResult=(ResultData) msg.obj;
     					errcode = rdResult.getErrorCode();
     				}
     		        Toast.makeText(TrainingDetail.this, getPostErrorMsg(errcode), Toast.LENGTH_SHORT).show();
     		        isPostingComment = false;
     		    	processDialog.dismiss();
     		    	break;
 	        }
     	 }
     };

     /**
      * Initialization results of the speech dialog are ignored.
      */
     private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			
		}
	 };
    /**
     * Captures the request values when it is constructed. An accepted call posts
     * MSG_PostCommentAttitudeSucc with the result, a rejected one posts Msg_Error, which shows the
     * network toast, and exceptions are dropped; finally always clears mPostAttituding so another
     * tap is allowed.
     */
    private class AddCommentAttitudeThread extends Thread{
    	private int userPNo;
    	private String deviceID;
    	private int dataType;
    	private int dataID;
    	private int attitude;
    	public AddCommentAttitudeThread(int userPNo, String deviceID, int dataType, int dataID, int attitude){
    		this.userPNo = userPNo;
    		this.deviceID = deviceID;
    		this.dataType = dataType;
    		this.dataID = dataID;
    		this.attitude = attitude;
    	}
    	@Override
		public void run(){
    		try{
    			ResultData rd = commentSystem.addCommentAttitude(userPNo, deviceID, dataType, dataID, attitude);
    			if(rd.isSucc()){
    				Message msg = new Message();
    				msg.what = MSG_PostCommentAttitudeSucc;
    				msg.obj = rd;
    				handler.sendMessage(msg);
    			}else{
    				handler.sendEmptyMessage(Msg_Error);
    			}
    		}catch(Exception e){
    			
    		}finally{
    			mPostAttituding = false;
    		}
    	}
    }
    
	
    /**
     * Refuses when a vote is already known (attitude above 0) and returns while a request is in
     * flight. mAttitude is recorded for the reply case that updates the counts.
     */
    private void addCommentAttitude(int attitude){
    	if(attitudeData!=null && attitudeData.getAttitude()>0){
    		Toast.makeText(TrainingDetail.this, "已经" + (attitudeData.getAttitude()==1?"顶":"踩") + "过了，不能重复操作", Toast.LENGTH_SHORT).show();
    	}else{
    		if(mPostAttituding) return;
        	mPostAttituding = true;
        	AddCommentAttitudeThread t = new AddCommentAttitudeThread(appState.getPNo(), appState.DeviceID, dataType, dataID, attitude);
        	t.start();
        	mAttitude = attitude;
    	}
    }
    
    /**
     * Opens the speech dialog; its text arrives in onResult.
     */
    public void showIsrDialog(){
		isrDialog.show();  
		Toast t=Toast.makeText(getApplicationContext(), getText(R.string.msg_start_speed), Toast.LENGTH_SHORT);  
		t.show();
    }

	@Override
	public void onError(SpeechError error) {
		if(error.getErrorCode()==20006){
			Util.showInstalledAppDetails(TrainingDetail.this, getPackageName());
			Toast.makeText(TrainingDetail.this,getText(R.string.msg_record_fail), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		//获取返回的结果  
		String text = Util.parseGrammarResult(results.getResultString());  


		if(etCommentContent.isFocused()){
			int cursor = etCommentContent.getSelectionStart();  
			etCommentContent.getText().insert(cursor, text);
		}
	}
	
	@Override
	public void onChange() {
		//回复变化
		if(adapterComment!=null){
			adapterComment.notifyDataSetChanged();
		}
		
	}
	private void openLogin() {
		openLogin("", "");
	}

	/**
	 * Opens the login screen with the given username and password as extras; the no-argument form
	 * passes empty strings.
	 */
	private void openLogin(String userName, String pwd) {
		Intent intent = new Intent(this, com.sydara.dgwq.activitys.Login.class);
		Bundle bundle = new Bundle();
		bundle.putString("username", userName);
		bundle.putString("password", pwd);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	
	/**
	 * Measures 400 ms later on the main thread rather than at the click. The offset is content
	 * height minus viewport height, clamped at 0; for example, 1800 and 1000 scroll by 800. The
	 * runnable then clears mIsScrolling.
	 */
	private void scrollBottom(){
		scrollBottom.postDelayed(new Runnable() {
			@Override
			public void run() {
				int offset = llAllContent.getMeasuredHeight() - scroll.getHeight();
				if(offset<0)
					offset = 0;
				scroll.scrollBy(0, offset);
				mIsScrolling = false;
			}
		}, 400);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		controller.show();
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		controller.setMediaPlayer(TrainingDetail.this);
		controller.setAnchorView(flVideo);
		mErrorReopened = false;
		
		player.start();
		if(mSeekPos>0){
			seekTo(mSeekPos);
		}else{
			setLoadingVisible(false);
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Always 0, so the controller shows no buffered amount.
	 */
	@Override
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * The player methods below throw IllegalStateException in some states; these wrappers print it
	 * and return 0 or false instead. onKeyDown relies on the 0 duration to skip saving a position.
	 */
	@Override
	public int getCurrentPosition() {
		try{
			return player.getCurrentPosition();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}

	@Override
	public int getDuration() {
		try{
			return player.getDuration();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}

	@Override
	public boolean isPlaying() {
		try{
			return player.isPlaying();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public void pause() {
		try{
			player.pause();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void seekTo(int i) {
		try{
			player.seekTo(i);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void start() {
		try{
			player.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public boolean isFullScreen() {
		return mFullScreen;
	}
	/**
	 * Flips the flag and applies the matching layout.
	 */
	@Override
	public void toggleFullScreen() {
		mFullScreen = !mFullScreen;
		if(mFullScreen){
			setFullScreen();
		  }else{
			  setNormalScreen();
		  }
	}
	
	/**
	 * Hides the text content, forces landscape, sets the fullscreen window flag and stretches both
	 * the surface and its frame to fill the parent.
	 */
	private void setFullScreen(){
		RelativeLayout.LayoutParams lpRelativeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        FrameLayout.LayoutParams lpFrameLayout = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        llVideo.setVisibility(View.VISIBLE);
        llContent.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //更改成全屏 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        videoSurface.setLayoutParams(lpFrameLayout);
        flVideo.setLayoutParams(lpRelativeLayout);
        
	}
	
	/**
	 * Returns to portrait, clears the fullscreen flag and gives the video a fixed height of 240 dp
	 * converted to pixels, with the text content visible below.
	 */
	private void setNormalScreen(){
		int height = Util.dip2px(this, 240);
		RelativeLayout.LayoutParams lpRelativeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
        FrameLayout.LayoutParams lpFrameLayout = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
        lpFrameLayout.gravity = Gravity.TOP;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //更改成非全屏 
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        videoSurface.setLayoutParams(lpFrameLayout);
        flVideo.setLayoutParams(lpRelativeLayout);
        llVideo.setVisibility(View.VISIBLE);
        llContent.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(mFullScreen){//退出全屏
				mFullScreen = !mFullScreen;
				setNormalScreen();
			}else{ 
				int duration = getDuration();
				if(duration>0){
					int pos = getCurrentPosition();
					if(duration-pos<2000){//视频播完了
						pos = 0;
					}
					addVideoPosition(appState.getPNo(), dataID, pos);
				}
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer!=null) timer.cancel();
		try{
			player.release();
		}catch(Exception ex){
		}
		
	}
	private void setLoadingVisible(boolean flag){
		if(flag){
			llLoading.setVisibility(View.VISIBLE);
		}else{
			llLoading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The result comes back as Msg_GetVideoPositionSucc.
	 */
	private void getVideoPosition(int userPNo, int videoPNo){
		GetVideoPositionThread t= new GetVideoPositionThread(userPNo, videoPNo);
		t.start();
	}
	/**
	 * Runs without a result; the activity may finish before it completes.
	 */
	private void addVideoPosition(int userPNo, int videoPNo, int position){
		AddVideoPositionThread t= new AddVideoPositionThread(userPNo, videoPNo, position);
		t.start();
	}
	/*====================thread=============================*/
	private class GetVideoPositionThread extends Thread{
		private int userPNo;
		private int videoPNo;
		public GetVideoPositionThread(int userPNo, int videoPNo){
			this.userPNo = userPNo;
			this.videoPNo = videoPNo;
		}
		/**
		 * Reads the saved position and posts it in arg1; exceptions post nothing, so mSeekPos
		 * stays 0.
		 */
		@Override
		public void run() {
			try{
				int pos = manTraining.getVideoPosition(userPNo, videoPNo);
				
				Message msg = new Message();
				msg.what = Msg_GetVideoPositionSucc;
				msg.arg1 = pos;
				handler.sendMessage(msg);
			}catch(Exception ex){
				
			}
			
		}
	}
	private class AddVideoPositionThread extends Thread{
		private int userPNo;
		private int videoPNo;
		private int position;
		public AddVideoPositionThread(int userPNo, int videoPNo, int position){
			this.userPNo = userPNo;
			this.videoPNo = videoPNo;
			this.position = position;
		}
		/**
		 * Sends the position and ignores both the result and any exception.
		 */
		@Override
		public void run() {
			try{
				manTraining.addVideoPosition(userPNo, videoPNo, position);
			}catch(Exception ex){
				
			}
		}
	}
	
	private class PostCommentThread extends Thread{
		private String content;
		public PostCommentThread(String content){
			this.content = content;
		}
		/**
		 * Posts a new comment as public, without push and with no images; the ResultData goes with
		 * a failure so the handler can map its error code. Exceptions are not caught here.
		 */
		@Override
		public void run() {
			boolean bPrivateFlag = false;//是否仅楼主可见
        	boolean bPushFlag = false;//是否推送
        	String imageIDs = "";//插入的图片
        	ResultData result= commentSystem.postComment(dataType, dataID, appState.getPNo(), content, bPrivateFlag, bPushFlag, imageIDs);
 	    	if(result.isSucc()){
 	    		handler.sendEmptyMessage(Msg_PostCommentSucc);
 	    	}else{
 	    		Message msg = new Message();
 	    		msg.what = Msg_PostCommentFail;
 	    		msg.obj = result;
 	    		handler.sendMessage(msg);
 	    	}
		}
	}
	private class UpdateCommentThread extends Thread{
		private int pkid;
		private String content;
		public UpdateCommentThread(int pkid, String content){
			this.pkid = pkid;
			this.content = content;
		}
		/**
		 * Reads the flags from the activity fields when the thread runs and passes null for
		 * images; success and failure use the same messages as a new post.
		 */
		@Override
		public void run() {
			int pushFlag = mPushFlag;//是否推送
        	int privateFlag = mPrivateFlag;
        	
        	ResultData result= commentSystem.updateComment(pkid, appState.getPNo(), content, privateFlag, pushFlag, null);
 	    	if(result.isSucc()){
 	    		handler.sendEmptyMessage(Msg_PostCommentSucc);
 	    	}else{
 	    		Message msg = new Message();
 	    		msg.what = Msg_PostCommentFail;
 	    		msg.obj = result;
 	    		handler.sendMessage(msg);
 	    	}
		}
	}
	
	/**
	 * Switches the post button to edit mode for this comment, loads its text and flags into the
	 * input, and scrolls it into view.
	 */
	@Override
	public void onEdit(int pkid, String content, int privateFlag, int pushFlag, List<CommentImageItem> lImage) {
		mEditPKID = pkid;
		etCommentContent.setText(content);
		etCommentContent.requestFocus();
		mPrivateFlag = privateFlag;
		mPushFlag = pushFlag;
		scrollBottom();
	}
	/**
	 * Leaves edit mode only when the cancelled comment is the one being edited, then redraws the
	 * list.
	 */
	@Override
	public void onCancel(int pkid) {
		if(mEditPKID==pkid){
			mEditPKID=0;
		}
		//变更状态并刷新
		if(null!=adapterComment) adapterComment.notifyDataSetChanged();
	}
}
