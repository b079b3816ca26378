/*
 * Shows the current user's submitted advice as a paged list, lets the user type or dictate new
 * advice and post it, and opens the detail screen for a chosen entry number. Network work runs on
 * worker threads: the activity itself loads the first page, run_LoadMore loads later pages and
 * PostThread posts. Each reports back only through handler messages, which update the list,
 * footer, toasts and progress dialog on the UI thread. pageIndex, mLoadMore, isPosting and
 * data_list are shared between those threads and the UI thread. A broadcast or a successful post
 * resets pageIndex to 1 and reloads page one, and the unsent text is kept in shared preferences
 * from onDestroy to the next onCreate.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.controls.ListViewForScrollView;
import com.sydara.dgwq.util.AdviceItem;
import com.sydara.dgwq.util.AdviceSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.AdviceListAdapter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements Runnable so that new Thread(this) loads the first page, and RecognizerDialogListener
 * so dictation results arrive in onResult and onError.
 */
public class Advice extends Activity implements Runnable, RecognizerDialogListener{
	/**
	 * Values of msg.what for handler: GetData installs a freshly loaded first page, Msg_LoadMore
	 * appends a page, and Msg_Error only reports.
	 */
	private final int GetData = 0;
	private final int Msg_LoadMore = 2;
	private final int Msg_Error = 10;
	private final int MSG_PostSucc = 4;
	private final int MSG_PostFail = 5;
	
	/**
	 * Request code passed to startActivityForResult in openItem and matched again in
	 * onActivityResult.
	 */
	private final int RC_View = 1; 
	private final int DetailMenuID = Menu.FIRST;
	private Button search;
	private Button set;
	private Button back,btnPost;
	private ListViewForScrollView lvList;
	private LinearLayout llHistory;
	/**
	 * Given to each new AdviceListAdapter, so rows appended to this same list object show up after
	 * notifyDataSetChanged.
	 */
	private List<AdviceItem> data_list;
	private AdviceListAdapter dataAdapter;
	private ProgressDialog progressDialog;
	private DataReceiver dataReceiver;
	/**
	 * Set true by PostThread when its run starts and cleared by handler on either post result;
	 * while it is true a tap on btnPost only shows a toast.
	 */
	private boolean isPosting = false;
	
	private MyApp appState;
	/**
	 * One-based number of the last page merged into the list; run_LoadMore asks for pageIndex+1
	 * and advances it only when that request succeeds.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	private EditText etContent;
	private AdviceSystem manAdvice;
	private View foot;
	private String mDeviceID = "";
	private SharedPreferences sharePre;
	/**
	 * The UI thread sets this before starting run_LoadMore, and that runnable clears it in finally
	 * whatever the outcome, so only one load-more thread is started at a time.
	 */
	private boolean mLoadMore = false;
	
	/**
	 * Row whose detail was last opened; onActivityResult marks its reply as read.
	 */
	private AdviceItem mCurrentItem = null;
	private int mOpenPNo = -1;
	
	private ImageButton btnAudioContent;
	private RecognizerDialog isrDialog = null;
	
	private Intent intent;
	private Bundle bundle;
	
	//语音听写出错回调，错误码20006时提示用户打开应用的录音权限。
	@Override
	public void onError(SpeechError error) {
		if(error.getErrorCode() == 20006){
			Util.showInstalledAppDetails(this, this.getPackageName());
			Toast.makeText(this, getText(R.string.msg_record_fail)
					, Toast.LENGTH_LONG).show();
		}
	}
		
	//语音听写调用，回调会话结果。
	
	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		// Every result is inserted, including partial ones where isLast is false, at the cursor of
		// etContent; if the field has lost focus the text is dropped.
		String text = Util.parseGrammarResult(results.getResultString());
		if(etContent.isFocused()){
			int cursor = etContent.getSelectionStart();
			etContent.getText().insert(cursor, text);
		}
		
	}
	
	/**
	 * 显示语音听写界面
	 */
	public void showIsrDialog() {
		// 显示听写对话框
		isrDialog.show();
		
		Toast t = Toast.makeText(getApplicationContext(), getText(R.string.msg_start_speed), Toast.LENGTH_SHORT);
		t.show();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advice);
		
		// Same "WorkerRight" file that saveCommentToCache writes, so setCommentFromCache reads the
		// draft back from here.
		sharePre = getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		TraceSystem.addTrace(this, "");
		
		manAdvice = new AdviceSystem();
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		// Any broadcast with this action makes DataReceiver reload page one.
		filter.addAction("BroadcastAction_RefreshAdviceList0");
	    registerReceiver(dataReceiver, filter);   
	    
	    //使用RecognizerDialog显示听写界面
	    isrDialog = new RecognizerDialog(this, mInitListener);
	    
	    //begin-->讯飞语音听写
	    isrDialog.setListener(this);
	    Util.SetSpeechParameter(isrDialog);
	    //end <--讯飞
	    
		mDeviceID = Settings.Secure.getString(getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		
		appState = (MyApp)getApplicationContext();
		etContent = (EditText)findViewById(R.id.etContent);
		lvList = (ListViewForScrollView)findViewById(R.id.lvList);
		llHistory = (LinearLayout)findViewById(R.id.llHistory);
		registerForContextMenu(lvList);//注册上下文菜单
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在处理中...");	
		
		// A "more" footer that handler adds only while fewer rows are loaded than the total;
		// tapping it shows the progress dialog, but loading by scrolling does not.
		foot = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_more, null, false);
		foot.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// dataAdapter stays null until the first page arrives, so taps before then do
				// nothing.
				if(dataAdapter != null && !mLoadMore){
					mLoadMore = true;
					progressDialog.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}
		});
		
		intent = getIntent();
		bundle = intent.getExtras();
		// When started with a positive "pno", the detail screen opens at once, before the list is
		// loaded; mCurrentItem is still null then, so returning from it marks nothing as read.
		if(bundle != null){
			int openPNo = bundle.getInt("pno");
			if(openPNo > 0){
				mOpenPNo = openPNo;
				openItem(mOpenPNo);
			}
		}
		
	    // Set before the loader thread starts so handlers and the context menu never see null; run
	    // later replaces it with the server's list.
	    data_list = Collections.synchronizedList(new ArrayList<AdviceItem>() );//同步机制并发getDataList
		progressDialog.show();
		Thread thread = new Thread(this);
		thread.start();
		
		// Restores the draft that saveCommentToCache stored in onDestroy.
		setCommentFromCache();
		
		//点击音频录入按钮
		btnAudioContent = (ImageButton) findViewById(R.id.btnAudioContent);
		btnAudioContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Focus is needed because onResult only inserts text into a focused etContent.
				etContent.requestFocus();
				showIsrDialog();
			}
		});
		
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(Advice.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(Advice.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		
		//提交意见
		btnPost = (Button) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String strContent = etContent.getText().toString();
				// Whitespace-only input is refused, but a non-empty entry is posted untrimmed.
				if(strContent.trim().length() < 1){
					Toast.makeText(Advice.this, "必须输入内容"
							, Toast.LENGTH_SHORT).show();
				
				}
				else if(isPosting){
					Toast.makeText(Advice.this, "正在提交中"
							, Toast.LENGTH_SHORT).show();
				}
				else{
					progressDialog.show();
					PostThread thread = new PostThread(strContent);
					thread.start();
				}
			}
		});
		
		lvList.setOnItemClickListener(new OnItemClickListener() { //列表项点击
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Excludes the footer row: with 20 rows the footer sits at position 20, and 20 <
				// 20 fails.
				if (position<dataAdapter.getCount()){
					AdviceItem item = data_list.get(position);
					mCurrentItem = item;
					openItem(item.getPno());
				}
			}
		});	
		
		lvList.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only while the footer is attached, meaning more rows remain; getCount includes
				// the footer, so the load starts when scrolling stops with the footer as the last
				// visible row.
				if(lvList.getFooterViewsCount() >= 1) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE 
							&& view.getLastVisiblePosition() == view.getCount()-1&&!mLoadMore) {
						mLoadMore = true;
						Thread thread = new Thread(run_LoadMore);
						thread.start();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}	
		});
	}
	
	/**
	 * The detail screen receives the number under "pno", and its result returns under RC_View.
	 */
	private void openItem(int pno){
		Bundle bundle = new Bundle();
		bundle.putInt("pno", pno);
		intent = new Intent(Advice.this, AdviceDetail.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_View);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo m = (AdapterContextMenuInfo) menuInfo;
		// Ignores a long press on the footer, whose position equals data_list.size().
		if(m.position < data_list.size()){
			AdviceItem fItem = (AdviceItem) data_list.get(m.position);
			mCurrentItem = fItem;
			menu.setHeaderTitle("操作");
			menu.add(Menu.NONE, DetailMenuID, 1, "查看详情");
		}
	}
	
	/**
	 * Created in a field initializer on the UI thread, so every message is handled there; each
	 * case then falls through to the dismiss at the end.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GetData:
				// For example, 20 rows of a TotalCount of 45 keep the footer, while 45 of 45
				// remove it.
				if (data_list.size()<manAdvice.TotalCount){
					if (lvList.getFooterViewsCount() == 0) lvList.addFooterView(foot);//添加底部
				}
				else{
					lvList.removeFooterView(foot);//移除底部
				}
				// A new adapter is built because run replaced data_list with a different list
				// object.
				dataAdapter = new AdviceListAdapter(Advice.this,data_list);
				lvList.setAdapter(dataAdapter);
				if(data_list.size()>0){
					llHistory.setVisibility(View.VISIBLE);
					lvList.setVisibility(View.VISIBLE);
				}else{
					llHistory.setVisibility(View.GONE);
				}
				break;
			case Msg_LoadMore:
				data_list.addAll((List<AdviceItem>)msg.obj);
				if (data_list.size()>=manAdvice.TotalCount){
					lvList.removeFooterView(foot);//移除底部
				}
				dataAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
				break;
			case MSG_PostSucc:
				isPosting = false;
				Toast.makeText(Advice.this, "提交成功，感谢您的宝贵意见。"
						, Toast.LENGTH_SHORT).show();
				etContent.setText("");
				Util.hideSoftInput(Advice.this);
				// Reloads page one so the new entry appears, and resets pageIndex so the next
				// load-more asks for page 2.
				progressDialog.show();
				pageIndex = 1;
				Thread thread = new Thread(Advice.this);
				thread.start();
				break;
			case MSG_PostFail:
				isPosting = false;
				Toast.makeText(Advice.this, "提交失败，请重试。"
						, Toast.LENGTH_SHORT).show();
				break;
			case Msg_Error:
				// Rows already shown stay visible after a failed load-more; the list is hidden
				// only when nothing is loaded.
				if (data_list.size()<=0) lvList.setVisibility(View.GONE);
				Toast.makeText(Advice.this, getString((R.string.network_error)),Toast.LENGTH_SHORT).show();
				break;
			}
			progressDialog.dismiss();
		}		
	};
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case RC_View://从查看详情返回
			switch(resultCode){
			case RESULT_OK:
				if (mCurrentItem!=null){
					// RESULT_OK from the detail screen marks the reply of the opened row as read
					// and redraws the list.
					mCurrentItem.setReplyReadFlag("1");//回复标记为已阅读
					dataAdapter.notifyDataSetChanged();
				}
				break;
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		if(menuInfo.position < data_list.size()){
			AdviceItem fItem = (AdviceItem) data_list.get(menuInfo.position);
			mCurrentItem = fItem;
			switch (item.getItemId()) {
				case DetailMenuID://查看详情
					openItem(fItem.getPno());
					break;
			}			
		}    	
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first press of back closes with the slide-out animation; super still gets the key as
		// well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate and keeps the unsent text for next time.
		unregisterReceiver(dataReceiver);
		saveCommentToCache();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		StatService.onResume(this); //百度平台统计
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		StatService.onPause(this); //百度平台统计
	}
	
	
	@Override
	public void run() {
		try {
			// Loads page pageIndex. On success data_list becomes the returned rows, and on failure
			// an empty list, before handler is told. An exception is only printed, and no message
			// is sent.
			int userPNo = appState.getPNo();
			ResultData data = manAdvice.getUserAdviceList(userPNo, mDeviceID, pageSize, pageIndex);
			if(data.isSucc()){					
				data_list = (List<AdviceItem>)Collections.synchronizedList((List<AdviceItem>)data.getData());//同步机制并发getDataList
				handler.sendEmptyMessage(GetData);
			}else{
				data_list = Collections.synchronizedList(new ArrayList<AdviceItem>());
				handler.sendEmptyMessage(Msg_Error);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Runnable run_LoadMore = new Runnable(){

		@Override
		public void run() {
			try {
				int userPNo = appState.getPNo();
				// Asks for the page after the last one merged, e.g. page 3 when pageIndex is 2.
				ResultData data = manAdvice.getUserAdviceList(userPNo, mDeviceID, pageSize, pageIndex+1);
				if(data.isSucc()){
					List<AdviceItem> sub = (List<AdviceItem>)data.getData();
					// Rows are handed to the handler, which appends them to the list the adapter
					// already holds and calls notifyDataSetChanged on the UI thread.
					pageIndex++;	
					handler.obtainMessage(Msg_LoadMore, sub).sendToTarget();
				}else{
					handler.sendEmptyMessage(Msg_Error);
				}
			 } catch (Exception e) {
				 e.printStackTrace();
			 } finally {
				 // Cleared even after failure or an exception, so scrolling or tapping can retry.
				 mLoadMore = false;
			 }
		}		
	};
	
	
	private class DataReceiver extends BroadcastReceiver  { 		     
        @Override    
        public void onReceive(Context context, Intent intent) { 
        	// Drops back to page one and reloads the whole list on a worker thread.
        	pageIndex = 1;
        	Thread thread = new Thread(Advice.this);
    		thread.start();
        }     
    } 
	
	/**
	 * Posts one advice text on its own thread and reports the outcome to handler as MSG_PostSucc
	 * or MSG_PostFail.
	 */
	private class PostThread extends Thread {  
        private String content; // 要提交的内容
        
        public PostThread(String content) {  
            this.content = content;  
        }  
  
        @Override  
        public void run() {  
        	isPosting = true;
        	int userPNo = appState.getPNo();
            boolean succ = manAdvice.postAdvice(userPNo, 1, content
            		,mDeviceID);	
            if(succ) {
            	handler.sendEmptyMessage(MSG_PostSucc);
            }else {
                handler.sendEmptyMessage(MSG_PostFail);
            }
        }  
    } 
	
	//讯飞语音听写初始化监听
	private InitListener mInitListener = new InitListener(){
		@Override
		public void onInit(int arg0) {
			
			
		}
	};
	
	
	//从被唤醒进入***************************
		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
				
			// Handles a "pno" delivered to an already running instance: setCurrentItem first
			// points mCurrentItem at the loaded row with that number, so a RESULT_OK return marks
			// that row; if no row matches, mCurrentItem keeps its earlier value.
			Bundle b = intent.getExtras();
			if(b != null){
				int openPNo = b.getInt("pno");
				if(openPNo > 0){
					mOpenPNo = openPNo;
					setCurrentItem(mOpenPNo);
					openItem(mOpenPNo);
				}
			}
		}
		
		/**
		 * Linear scan that stops at the first row whose pno matches; it does nothing when the list
		 * is null or empty.
		 */
		private void setCurrentItem(int pno){
			if (data_list == null || data_list.size() < 1) return;
			for(AdviceItem item : data_list){
				if (item.getPno() == pno){
					mCurrentItem = item;
					break;
				}
			}
		}
		
		// ***************** 保存意见内容到缓存*******************/
		private void saveCommentToCache() {		
			String comment = etContent.getText().toString();
			String cacheName = "Advice_Cache";
			
			Editor sharedata = getSharedPreferences("WorkerRight",
					Context.MODE_PRIVATE).edit();
			// An empty field removes the key, so the next onCreate gets the "" default instead of
			// a stored value.
			if(comment.length() > 0) {
				sharedata.putString(cacheName, comment);//保存意见内容
			}else {
				sharedata.remove(cacheName);
			}
			sharedata.commit();
		}
		
		
		
		// *********************从缓存中取回意见内容****************/
		private void setCommentFromCache() {
			String cacheName = "Advice_Cache";
			// Returns "" when no draft was saved, which leaves the field empty.
			String comment = sharePre.getString(cacheName, "");
			etContent.setText(comment);
		}
		
}
