/*
 * Shows the user's chat conversation as a list paged from the local database, posts new messages
 * to the server and merges in messages that arrive later. onCreate loads the newest page, then
 * starts a worker that fetches server messages newer than the last known chat ID. Worker threads
 * for posting, full reload, unread fetch and loading earlier pages report back through one
 * Handler, which updates data_list or rebuilds the adapter on the UI thread. data_list is shared:
 * the post button and DataReceiver append to it, and the load-more path prepends older pages. The
 * draft text and a new-message flag are kept in the "WorkerRight" preferences between visits.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.listener.ChatActionListener;
import com.sydara.dgwq.listener.RefreshListListener;
import com.sydara.dgwq.util.ChatItem;
import com.sydara.dgwq.util.ChatSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.ChatListAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Chat extends Activity implements RecognizerDialogListener,
		ChatActionListener,RefreshListListener {
	/**
	 * Handler message codes. Msg_None has no case of its own, so it only reaches the
	 * progressDialog.dismiss() after the switch.
	 */
	private static final int Msg_AddUnDownloadChatFail = 1003;
	private static final int Msg_AddUnDownloadChatSucc = 1002;
	private static final int Msg_GetAllChatFail = 1005;
	private static final int Msg_GetAllChatSucc = 1004;
	private static final int Msg_None = 1100;
	private static final int Msg_ReceiveMsg = 1001;
	private static final int Msg_RefreshTime = 1000;

	private int pageIndex = 1;
	private ListView lvList;
	private View foot;
	private LinearLayout llMain;
	
	/**
	 * More handler codes. GetData and Msg_ReLoad rebuild the adapter, and MSG_Error only shows a
	 * toast.
	 */
	private final int Msg_LoadMore = 2;
	private final int GetData = 0;
	private final int Msg_ReLoad = 3;
	private final int MSG_Error = -1;
	private final int MSG_PostSucc = 4;
	private final int MSG_PostFail = 5;
	private final int MenuID_Copy=1;
	private final int MenuID_ReSend=2;
	private boolean postChat = false;
	
	private Button back;
	private EditText etContent;
	private Intent intent;
	private Bundle bundle;
	private Button btnPost;

	private ScrollView scroll;
	private ProgressDialog progressDialog;

	private List<ChatItem> data_list;
	private ChatListAdapter dataAdapter;
	private MyApp appState;
	private boolean mLoadMore = false;
	/**
	 * Fixed when the activity is created. Every relative time label in the list is computed
	 * against this instant.
	 */
	private long mCurrentTime=new Date().getTime();
	private DataReceiver dataReceiver;
	private boolean mIsScrolling = false;
	private Handler scrollBottom = new Handler();
	private SharedPreferences sharePre;
	private LinearLayout llReload;
	private TextView tvReload;
	private LinearLayout llAllContent;
	private ImageButton btnAudioContent;
	private RecognizerDialog isrDialog = null;
	private int dataType;
	private int dataId;
	private String title;
	private ChatSystem chatSystem;
	private PublicSystem pubSystem;
	private DatabaseManager db;
	/**
	 * Blocks the post button while true. The handler resets it when a post fails.
	 */
	private boolean isPosting = false;
	/**
	 * Paging state. mTotalCount is the user's row count in the database and decides whether the
	 * load-more header stays. mAddCount is the size of the last earlier page and is used to place
	 * the selection.
	 */
	private int mPageSize=10;
	private int mPageIndex=1;
	private long mTotalCount=0;
	private int mListPosition=0;
	private int mAddCount=0;
	
	// 消息处理
	private Handler handler = new Handler() {

		// Cases that end in break fall through to progressDialog.dismiss(). Msg_ReceiveMsg and
		// Msg_RefreshTime return early and leave the dialog alone.
		public void handleMessage(Message msg) {
			switch (msg.what) {			
				case MSG_Error:
					// The list is hidden only when nothing is loaded, so rows already shown stay
					// visible after a network error.
					if(data_list.size()<=0){
						lvList.setVisibility(View.GONE);
					}
					Toast.makeText(Chat.this, getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
					break;
				case MSG_PostSucc:
					ChatItem itemSucc=(ChatItem)msg.obj;
					// The worker has already set the server chat ID and status 1 on the item. Here
					// they are saved to the local row that the item's pkid identifies.
					db.updateChatStatusAndChatID(itemSucc.getPkid(), itemSucc.getChatID(), itemSucc.getStatus());
					lvList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					dataAdapter.notifyDataSetChanged();
					break;
				case MSG_PostFail:					
				    // If no ResultData is attached, errorCode stays -1, and getPostErrorMsg maps
				    // that to the generic post-error text.
				    int errorCode=-1;
				    if(msg.obj!=null){
				    	ResultData rdResult=(ResultData)msg.obj;
				    	errorCode=rdResult.getErrorCode();
				    }
					Toast.makeText(Chat.this, getPostErrorMsg(errorCode), Toast.LENGTH_SHORT)
					.show();
					isPosting = false;
					lvList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					dataAdapter.notifyDataSetChanged();
					break;
				case Msg_AddUnDownloadChatFail:
					Toast.makeText(Chat.this, "取得未读信息失败，请确定网络是否连通", Toast.LENGTH_SHORT).show();
					break;
				case Msg_AddUnDownloadChatSucc:
					data_list.addAll((List<ChatItem>) msg.obj);
					// ALWAYS_SCROLL during the notify makes the list jump to the appended rows.
					// Going back to NORMAL afterwards means later refreshes don't pull the user
					// away from where they are reading.
					lvList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					if (dataAdapter != null) {
						dataAdapter.notifyDataSetChanged();
					}
					lvList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);	
					Toast.makeText(Chat.this, "增加了"+((List<ChatItem>) msg.obj).size()+"条信息", Toast.LENGTH_SHORT).show();
					break;
				case Msg_ReceiveMsg:
					lvList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					if (dataAdapter != null) {
						dataAdapter.notifyDataSetChanged();
					}
					lvList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);	
					cancelNotify();
					return;
				case Msg_GetAllChatSucc:
					// GetAllChatThread has just rewritten the database, so the first page is
					// re-read. data_list now refers to a new list object, so a new adapter is
					// built over it.
					getFirstPageData();
					dataAdapter = new ChatListAdapter(Chat.this, data_list, Chat.this);
					lvList.setAdapter(dataAdapter);					
					Toast.makeText(Chat.this,"重新加载"+msg.obj+"条信息", Toast.LENGTH_SHORT).show();
					break;
				case Msg_GetAllChatFail:
					Toast.makeText(Chat.this, "重新加载信息失败，请确定网络是否连通后再试", Toast.LENGTH_SHORT).show();
					break;
				case GetData:
					dataAdapter = new ChatListAdapter(Chat.this, data_list, Chat.this);
					lvList.setAdapter(dataAdapter);
					if(data_list.size()>0){
						lvList.setVisibility(View.VISIBLE);
					}
					else
					{
						lvList.setVisibility(View.GONE);
					}
					break;
				case Msg_ReLoad:
					if(data_list.size()>0){
						lvList.setVisibility(View.VISIBLE);
					}
					else
					{
						lvList.setVisibility(View.GONE);
					}
					dataAdapter = new ChatListAdapter(Chat.this, data_list, Chat.this);
					lvList.setAdapter(dataAdapter);
					break;
				case Msg_LoadMore:
					 // Earlier rows go in at index 0 because the page holds rows below the current
					 // top pkid.
					 data_list.addAll(0, (List<ChatItem>)msg.obj);
					 mLoadMore=false;
					 // Once the list holds at least every stored row, the header is removed, and
					 // the scroll listener stops loading.
					 if(data_list.size()>=mTotalCount){
						lvList.removeHeaderView(foot);
					 }
					 dataAdapter.notifyDataSetChanged();
					 // Keeps the view near the join between old and new rows. For example, a page
					 // of 10 selects row 5, and a page of 3 gives -2, which is clamped to 0.
					 int selectID=mAddCount-5;
					 if(selectID<0) selectID=0;
					 lvList.setSelection(selectID);
					 // Hides the loading indicator that the scroll listener or onScrollTop made
					 // visible.
					 llMain.setVisibility(View.GONE);
					break;
				case Msg_RefreshTime:
					if (dataAdapter != null) {
						dataAdapter.notifyDataSetChanged();
					}		
					return;
			}
			progressDialog.dismiss();

		}
	};
	
	/**加载更多（更早的）聊天记录
	 */
	Runnable run_LoadMore = new Runnable() {
		@Override
		public void run() {
			try{
				// The page query takes rows below the top row's pkid, so data_list must not be
				// empty here. An empty list throws, and the catch block swallows it and clears
				// mLoadMore.
				long nTopPKID=data_list.get(0).getPkid();
				// Fetches up to mPageSize rows for the user, taken below nTopPKID.
				List<ChatItem> add=db.getChatListByUserPNo(appState.getPNo(), mPageSize, nTopPKID);
				RefreshTimeView(add);
				// This runs on a worker thread. The rows are added to data_list on the UI thread,
				// through Msg_LoadMore, right before the adapter is told about the change.
				mTotalCount=db.getUserChatCount(appState.getPNo());
				// mPageIndex counts the pages loaded so far, starting from 1 in getFirstPageData.
				mPageIndex++;
				mAddCount=add.size();
				handler.obtainMessage(Msg_LoadMore, add).sendToTarget();
			}catch(Exception e){
				e.printStackTrace();
				mLoadMore=false;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);	
		TraceSystem.addTrace(this,"");
		// 初始化识别对象
		isrDialog = new RecognizerDialog(this, mInitListener);
		isrDialog.setListener(this);
		Util.SetSpeechParameter(isrDialog);
		
		// Clears any pending chat notification, since the conversation is now on screen.
		cancelNotify();
		appState = ((MyApp) getApplicationContext());
		db = new DatabaseManager(Chat.this);		
		sharePre = getSharedPreferences("WorkerRight", 0);
		// Must run before the adapter is built and before the lastMsgID scan, because both read
		// data_list. It also needs db and appState from the lines above.
		getFirstPageData();
		llAllContent = (LinearLayout) findViewById(R.id.llAllContent);
		scroll = (ScrollView) findViewById(R.id.scroll);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在处理中...");
		chatSystem = new ChatSystem();
		pubSystem = new PublicSystem();
		dataReceiver=new DataReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("BroadcastAction_RefreshChat0");
		// DataReceiver handles this action and is unregistered in onDestroy.
		registerReceiver(dataReceiver, filter);
		etContent = (EditText) findViewById(R.id.etContent);
		lvList=(ListView) findViewById(R.id.lvList);
		// Restores the draft that saveChatCache stored when the user last left.
		etContent.setText(sharePre.getString("Chat_Content", ""));
		intent = getIntent();
		bundle = intent.getExtras();

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		foot=inflater.inflate(R.layout.list_more, null, false);
		// The load-more view is added as a list header only when there are more rows than the
		// first page holds. For example, 25 rows with a page size of 10 adds it, and 8 rows does
		// not.
		if(mTotalCount>mPageSize*mPageIndex){
		   lvList.addHeaderView(foot);
		}
		dataAdapter = new ChatListAdapter(this, data_list, this);
		lvList.setAdapter(dataAdapter);
		
		// Scans from the newest row backwards for the first positive chat ID. Rows saved locally
		// with -1 are skipped. If no row qualifies, the oldest row's value is passed on, or 0 for
		// an empty list.
		long lastMsgID=0;
		if(data_list.size()>0){
			 for(int index=data_list.size()-1;index>=0;index--){
				 lastMsgID=data_list.get(index).getChatID();
				 if(lastMsgID>0) break;
			 }
		}	
		GetUnDownloadThread tUnDownload=new GetUnDownloadThread(lastMsgID);
		tUnDownload.start();
		// Dismissed when the unread-fetch thread's result is handled, whether it is success, none
		// or fail.
		progressDialog.show();
		
		llMain=(LinearLayout)foot.findViewById(R.id.llMain);
		llMain.setBackgroundResource(R.drawable.empty);
		foot.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(dataAdapter!=null){
				   loadMore();
				}
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {
				// No header means every row is already loaded.
				if(lvList.getHeaderViewsCount()<1) return;
				// Loads earlier rows once scrolling stops with the top of the list in view.
				if(scrollState==SCROLL_STATE_IDLE 
						&& view.getFirstVisiblePosition()==0){
					llMain.setVisibility(View.VISIBLE);
					loadMore();
			    }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}
		});
		
		// 返回
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Saves the draft and clears the new-message flag and count before closing, the
				// same as the back key does.
				saveChatCache(etContent.getText().toString());
				saveChatInfo(false, 0);
				Chat.this.finish();	
				Chat.this.overridePendingTransition(0, R.anim.left2right);
			}
		});
		
		llReload = (LinearLayout) findViewById(R.id.llReload);
		tvReload = (TextView) findViewById(R.id.tvReload);
		llReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				progressDialog.show();
				GetAllChatThread t=new GetAllChatThread();
				t.start();
			}
		});

		// 发布评论
		btnPost = (Button) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				if (isPosting) {
					Toast.makeText(Chat.this, getText(R.string.msg_posting),
							Toast.LENGTH_SHORT).show();
					return;
				}
                
				String strContent=etContent.getText().toString();
				// Whitespace-only input is rejected, but the content is posted untrimmed.
				if (strContent.trim().length() < 1) {
					Toast.makeText(Chat.this, "必须输入内容",
							Toast.LENGTH_SHORT).show();
					return;
				}
				Util.hideSoftInput(Chat.this);
				ChatItem item=new ChatItem();
				item.setSourceType(1);
				item.setContent(strContent);
				item.setPostTime(System.currentTimeMillis());
				item.setCustomPostTime(Util.getTimeText2(item.getPostTime(), mCurrentTime));
				// The row is stored locally first with -1 as its chat ID. The returned pkid lets
				// the post result update this same row later.
				long pkid=db.addChat(appState.getPNo(), -1, item.getSourceType(), item.getStatus(), strContent, item.getPostTime());
				item.setPkid(pkid);
				data_list.add(item);
				item.setStatus(0);//发送中
				// Scrolls to the new message. The post success and failure cases reset the mode to
				// NORMAL.
				lvList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				dataAdapter.notifyDataSetChanged();
				etContent.setText("");
				
				PostThread thread=new PostThread(item);
				thread.start();
			}
		});
	}
	
	private void getFirstPageData(){
		mPageIndex=1;
		int nTopPKID=Integer.MAX_VALUE;
		// Integer.MAX_VALUE as the top pkid puts no upper limit on the page, so the newest rows
		// are taken. The list is synchronized because run_LoadMore reads it from a worker thread.
		data_list=Collections.synchronizedList(db.getChatListByUserPNo(appState.getPNo(), mPageSize, nTopPKID));
		RefreshTimeView(data_list);
		mTotalCount=db.getUserChatCount(appState.getPNo());
	}
	
	private void loadMore(){
		// Stops a second load from starting while one is running. The flag is cleared in the
		// Msg_LoadMore case or in the runnable's catch block.
		if(mLoadMore) return;
		mLoadMore=true;
		mListPosition=lvList.getSelectedItemPosition();
		Thread thread = new Thread(run_LoadMore);
		thread.start();
	}
	/**
	 * 取消通知栏的通知
	 */
	private void cancelNotify(){
		  NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);        
		  // Cancels the notification posted under ID 10000.
		  notificationManager.cancel(10000);	
	}

	/**
	 * After 400 ms, scrolls by the content height minus the viewport height, clamped at 0. For
	 * example, content of 1200 in an 800 viewport scrolls by 400.
	 */
	private void scrollBottom() {
		scrollBottom.postDelayed(new Runnable() {
			public void run() {
				int scrollHeight = llAllContent.getMeasuredHeight();
				int height = scroll.getHeight();
				int move = scrollHeight - height;
				if (move < 0) {
					move = 0;
				}
				scroll.scrollBy(0, move);
				mIsScrolling = false;
			}
		}, 400);
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy();
		unregisterReceiver(dataReceiver);
	}	

	/**
	 * Sets each item's display time relative to mCurrentTime. Items without a positive post time
	 * get empty text, and a null or empty list returns at once.
	 */
	private void RefreshTimeView(List<ChatItem> list) {
		if(list==null || list.size()<1)return;
		for(int index=0;index<list.size();index++){
		    ChatItem item=list.get(index);
			long time=item.getPostTime();
			if(time>0){
		        item.setCustomPostTime(Util.getTimeText2(time,mCurrentTime));
			}
			else
			{
				item.setCustomPostTime("");
			}
		}
	}

	private String getPostErrorMsg(int errorCode) {
		String result;
		if (errorCode == 999000) {
			result = this.getText(R.string.network_error).toString();
		} else {
			result = this.getText(R.string.msg_chat_post_error).toString();
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (postChat && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);	
		}	
		
		// Saves the draft, clears the new-message info and finishes, then still returns the
		// superclass result.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			saveChatCache(etContent.getText().toString());
			saveChatInfo(false, 0);
			this.finish();	
			this.overridePendingTransition(0, R.anim.left2right);	
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Called with false and 0 when leaving, which records that there are no new chat messages.
	 * commit writes synchronously.
	 */
	private void saveChatInfo(boolean newFlag,int newCount){
		SharedPreferences sharePre = getSharedPreferences("WorkerRight", 0);
		SharedPreferences.Editor sharedata = sharePre.edit();
		sharedata.putBoolean("Chat_NewFlag", newFlag);
		sharedata.putInt("Chat_NewCount", newCount);
		sharedata.commit();
	}
	// 保存评论缓存
	private void saveChatCache(String content) {
		SharedPreferences sharePre = getSharedPreferences("WorkerRight", 0);
		SharedPreferences.Editor sharedata = sharePre.edit();
		sharedata.putString("Chat_Content", content);
		sharedata.commit();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onError(SpeechError error) {
		// Only error code 20006 is acted on: it opens this app's settings page and shows the
		// record-failure message. Other errors are ignored.
		if (error.getErrorCode() == 20006) {
			Util.showInstalledAppDetails(this, this.getPackageName());
			Toast.makeText(this, this.getText(R.string.msg_record_fail),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		String text = Util.parseGrammarResult(results.getResultString());
		// Text is inserted at the cursor only when the input field has focus. Otherwise the
		// recognized text is dropped.
		if (etContent.isFocused()) {
			int cursor = etContent.getSelectionStart();
			etContent.getText().insert(cursor, text);
		}
	}
	/** 初始化监听器。 */
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
		}
	};

	// 显示语音识别对话框
	public void showIsrDialog() {
		isrDialog.show();
		Toast t = Toast.makeText(getApplicationContext(),
				this.getText(R.string.msg_start_speed), Toast.LENGTH_SHORT);
		t.show();
	}
	
	@Override
	public void onReSend(int index) {
		ChatItem chatItem=data_list.get(index);
		PostThread thread=new PostThread(chatItem);
		thread.start();
		chatItem.setStatus(0);
		dataAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollTop() {
		llMain.setVisibility(View.VISIBLE);
		loadMore();
	}
	
	/**
	 * On success the item is updated here and saved by the handler. On failure the status is saved
	 * here on the worker.
	 */
	private class PostThread extends Thread{
		 private ChatItem item;
		 public PostThread(ChatItem item){
			 this.item=item;
		 }
		 public void run(){
				 ResultData result = chatSystem.postChat(appState.getPNo(),item.getContent());
				 if(result.isSucc()){
					 // The server result data must be an Integer for this cast to succeed.
					 item.setChatID((Integer)result.getData());
					 item.setStatus(1);//成功
					 Message msg=new Message();
					 msg.what=MSG_PostSucc;
					 msg.obj=item;
					 handler.sendMessage(msg);
				 }
				 else{
					 item.setStatus(2);//失败
					 db.updateChatStatusAndChatID(item.getPkid(), item.getChatID(), item.getStatus());
					 Message msg=new Message();
					 msg.what=MSG_PostFail;
					 msg.obj=result;
					 handler.sendMessage(msg);
				 }
		}
	};
	
	/**
	 * Replaces every locally stored downloaded row with the server's full list, then reports the
	 * count, which the handler shows in a toast.
	 */
	private class GetAllChatThread extends Thread {
		public GetAllChatThread() {}
		public void run() {
			int userPNo=appState.getPNo();
			ResultData result = chatSystem.getUserAllChat(userPNo);
			if (result.isSucc()) {
				List<ChatItem> sub = (List<ChatItem>)result.getData();
				db.deleteChat(userPNo, 1);//删除已下载的
				for(ChatItem item:sub){
					item.setStatus(1);
					// The server item's pkid is passed in the chat ID position.
					db.addChat(userPNo,item.getPkid(), item.getSourceType(), item.getStatus(), item.getContent(), item.getPostTime());
				}
				Message msg = new Message();
				msg.what = Msg_GetAllChatSucc;
				msg.obj =sub.size();
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = Msg_GetAllChatFail;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Fetches server messages newer than lastMsgID, stores each with status 1 and hands them to
	 * the handler to append.
	 */
	private class GetUnDownloadThread extends Thread{
		 private long lastMsgID;
		 public GetUnDownloadThread(long lastMsgID){
			 this.lastMsgID=lastMsgID;
		 }
		 public void run(){
			 ResultData result=chatSystem.getUnDownloadChat(appState.getPNo(), lastMsgID);
			 if(result.isSucc()){
				 List<ChatItem> sub = (List<ChatItem>)result.getData();
				 if(sub!=null && sub.size()>0){
					for(ChatItem item:sub){
						item.setStatus(1);
					    long pkid=db.addChat(appState.getPNo(),item.getPkid(), item.getSourceType(), item.getStatus(), item.getContent(), item.getPostTime());
					    // The server ID has already been stored as the chat ID. The local pkid
					    // replaces it so that pkid-based queries, such as load-more and
					    // DataReceiver, see these rows.
					    item.setPkid(pkid);
					}
					RefreshTimeView(sub);
					// The handler appends the rows without any duplicate check, so the caller relies on
					// lastMsgID to fetch only newer messages.
					Message msg = new Message();
					msg.what = Msg_AddUnDownloadChatSucc;
					msg.obj =sub;
					handler.sendMessage(msg);
				 }
				 else{
					 // An empty result still sends a message, so the progress dialog gets
					 // dismissed.
					 handler.sendEmptyMessage(Msg_None);
				 }
			 }else{
				 Message msg = new Message();
				 msg.what = Msg_AddUnDownloadChatFail;
				 msg.obj = result;
				 handler.sendMessage(msg);
			}
		}
	};
	
	// 定义接收器
	private class DataReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads stored rows from one past the newest item's pkid, for example from 58 when the
			// last pkid is 57. With an empty list it starts from 1.
			long startPKID=1;
			if(data_list.size()>0){
				startPKID=data_list.get(data_list.size()-1).getPkid()+1;
			}
			List<ChatItem> add=db.getChatListByUserPNo(appState.getPNo(),startPKID);
			if(add!=null && add.size()>0){
				RefreshTimeView(add);
				// onReceive runs on the UI thread, so the rows are appended directly, and the
				// handler only refreshes the list and clears the notification.
				data_list.addAll(add);
				handler.sendEmptyMessage(Msg_ReceiveMsg);		
			}
		}
	}
	
}
