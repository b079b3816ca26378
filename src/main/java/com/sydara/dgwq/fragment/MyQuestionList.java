/*
 * Shows the signed-in user's own questions as a paged, pull-to-refresh list with long-press
 * actions and relative times that update on a timer. Worker threads (my_run, run_LoadMyMore,
 * refreshCommentCount, refresh_run, CancelThread) call QuestionSystem and post Messages to
 * handler. On the UI thread, handler changes li_my, shows or hides the footer, notifies the
 * adapter and reports the total count to the host's RefreshListener. When a page-1 search fails,
 * my_run falls back to question-list XML saved locally by SaveHistoryThread. The flags
 * mLoadMore_My, isSearching and mRefreshList keep loads from overlapping.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.QuestionDetail;
import com.sydara.dgwq.activitys.QuestionUpdate;
import com.sydara.dgwq.activitys.Register;
import com.sydara.dgwq.controls.CustomListView;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveHistoryThread;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.QuestionListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements CustomListView.OnRefreshListener so that a pull-to-refresh gesture on lvMy calls
 * onRefresh.
 */
public class MyQuestionList extends Fragment implements CustomListView.OnRefreshListener{
	private FragmentActivity mActivity;
	private LinearLayout llLoading;
	private CustomListView lvMy =null;
	/**
	 * Worker threads, the Timer thread and the UI thread all use this list. The adapter is built
	 * on this same instance, so every change must be followed by notifyDataSetChanged on the UI
	 * thread.
	 */
	private List<QuestionItem> li_my= Collections.synchronizedList(new ArrayList<QuestionItem>());
	/**
	 * Last page loaded, counting from 1. my_run resets it to 1. run_LoadMyMore asks for the next
	 * page and raises it only when that request succeeds.
	 */
	private int pageIndex_My = 1;
	private View foot ;
	private View header_my ;
	/**
	 * Message codes for the background threads. The Msg_* codes near the handler are separate
	 * values.
	 */
	private final int Msg_LoadMyMore = 100;
	private final int MSG_CANCEL_SUCC = 60;
	private final int MSG_CANCEL_FAIL = 61;
	/** 转入查看 */
	private final int RC_View = 1;
	/** 转入登录 */
	private final int RC_Login = 2;
	/** 转入新增 */
	private final int RC_Add = 3;
	/** 转入注册 */
	private final int RC_Reg = 4;
	private boolean isMySearching = false;
	private String My_KeyPattern = "";
	private String My_Last_SearchKeys = "";
	private String SearchKeys = "";
	/**
	 * Clock base in ms for relative-time text. It starts from the device clock, is replaced by
	 * server time through SetCurrentTime, and each timer tick adds 10000.
	 */
	private long mCurrentTime = new Date().getTime();
	/**
	 * Set before a next-page thread starts and cleared in that thread's finally block, so only one
	 * page load runs at a time.
	 */
	private boolean mLoadMore_My = false;
	private boolean isSearching = false;
	private boolean mLoad_My = false;
	private boolean mSearching_All = false;
	/**
	 * True while refresh_run is diffing page 1, so the timer skips changing items during that
	 * time.
	 */
	private boolean mRefreshList=false;
	/**
	 * True between onResume and onPause, so the timer only recomputes while the fragment is
	 * showing.
	 */
	private boolean mIsView = false;
	private LinearLayout llLogin;
	private TextView tvLoginRemark;
	private Button btnLogin;
	private Button btnReg;
	private MyApp appState;
	private QuestionSystem manMy ;
	private Timer timer;
	/**
	 * Remembers the item acted on, so onActivityResult and a successful cancel can change or
	 * remove that exact object in li_my.
	 */
	private int mSelectQuestionPKID = -1;
	private QuestionItem mSelectItem = null;
	/**
	 * Status-1 items whose last action is more than this many seconds before mCurrentTime are
	 * switched to status 3 by RefreshTimeView.
	 */
	private int mAllowModifySeconds=60;
	/**
	 * Preferences read by updateCacheFlag under keys of the form "Comment_Cache_<pkid>".
	 */
	private SharedPreferences sharePre;
	/**
	 * Context-menu ids. Edit and View take the same path in onContextItemSelected.
	 */
	private final int MenuID_Cancel=1;
	private final int MenuID_Edit=2;
	private final int MenuID_View=3;
    private ProgressDialog processDialog ;
    private QuestionListAdapter myAdapter;
    private RefreshListener mListener;
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	try {
    		// If the activity does not implement RefreshListener, the exception is swallowed and
    		// mListener stays null, yet the handler calls it after loads. Host activities are
    		// therefore expected to implement it.
    		mListener = (RefreshListener) activity;
        } catch (ClassCastException e) {
           
        }
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// onCreate runs once per instance, so the dialog, the footer view and the timer made here
    	// outlive view recreation in onCreateView.
    	mActivity = getActivity();
    	appState = (MyApp) mActivity.getApplicationContext();
		manMy = new QuestionSystem();
		processDialog = new ProgressDialog(mActivity);
        processDialog.setMessage("数据获取中...");
        sharePre = mActivity.getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
    	// The footer is inflated once and reused. Every place that shows it removes it before
    	// adding it, so it never appears twice.
    	foot = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_more, null, false);
    	header_my = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.search_list_header, null, false);
    	header_my.setFocusable(false);
    	header_my.setClickable(false);
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a page load is already running.
				if(mLoadMore_My) return;
				mLoadMore_My = true;
				processDialog.show();
				Thread m = new Thread(run_LoadMyMore);
				m.start();
			}
		});
		timer = new Timer();
		// Fires every 10 s after a first 10 s delay, on the Timer's own thread. It changes items
		// only while holding li_my's lock and leaves the redraw to the UI thread through
		// Msg_RefreshTime. Example: after three ticks mCurrentTime has moved on 30000 ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mCurrentTime = mCurrentTime + 10000;
				if (mIsView && !mLoadMore_My && !mRefreshList) {
					synchronized (li_my) {
						RefreshTimeView(li_my);
					}
					handler.sendEmptyMessage(Msg_RefreshTime);
				}
			}
		}, 1000 * 10, 1000 * 10);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_my_question, container, false);
        getArguments();
        llLoading=(LinearLayout)rootView.findViewById(R.id.llLoading);
        lvMy = (CustomListView)rootView.findViewById(R.id.lvMy);
        /** 未登录，创建控件 */
    	llLogin = (LinearLayout)rootView.findViewById(R.id.llLogin);
    	tvLoginRemark = (TextView)rootView.findViewById(R.id.tvLoginRemark);
    	btnLogin = (Button)rootView.findViewById(R.id.btnLogin);
    	// Pull-to-refresh calls onRefresh, and a long press builds its menu in
    	// onCreateContextMenu.
    	lvMy.setonRefreshListener(this);
    	registerForContextMenu(lvMy);
        btnLogin.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			openLogin();
    		}
    	});
    	btnReg = (Button)rootView.findViewById(R.id.btnReg);
    	btnReg.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(mActivity, Register.class);
    			Bundle bundle = new Bundle();
    			intent.putExtras(bundle);
    			startActivityForResult(intent, RC_Reg);
    			mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
    			AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
    		}
    	});
    	
    	lvMy.setOnScrollListener(scrollListener);
		lvMy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the list header, so the data index is arg2 - 1. Example: tapping
				// arg2 = 3 opens li_my index 2. An index at or past the adapter's count is treated
				// as the footer row and loads the next page.
				if (arg2 >= 1) {
					int pos = arg2 - 1;
					if (li_my != null && !li_my.isEmpty()
							&& pos < li_my.size()) {
						if (pos >= myAdapter.getCount()) {
							if (lvMy.getFooterViewsCount() > 0 && !mLoadMore_My) {
								mLoadMore_My = true;
								processDialog.show();
								Thread m = new Thread(run_LoadMyMore);
								m.start();
								lvMy.clearFocus();
							}
						} else {
							QuestionItem item = li_my.get(pos);
							if (item != null) {
								mSelectQuestionPKID = item.getPkid();
								mSelectItem = item ;
								ViewQuestion(item.getPkid(),
										My_KeyPattern, true , item.getStatusID());
							}
						}
					}
				}
			}
		});
		// On first creation li_my is empty, so a search starts. When the view is recreated, the
		// data already loaded is reattached, and the footer is shown only while fewer than
		// manMy.TotalCount items are held. Example: 20 of 45 loaded keeps the footer.
		if (li_my.size() < 1 && !mSearching_All) {
			search();
		}else{
			if(li_my.size()<manMy.TotalCount){
				lvMy.removeFooterView(foot);
				lvMy.addFooterView(foot);
			}else{
				lvMy.removeFooterView(foot);
			}
			myAdapter = new QuestionListAdapter(mActivity, li_my);
			lvMy.setAdapter(myAdapter);
		}
        return rootView;
    }
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the 10 s ticks started in onCreate, so no timer thread keeps changing items after
		// the fragment is gone.
		timer.cancel();
	}
    
    /**
     * Starts a load only when appState.getPNo() is positive. Otherwise nothing runs and the
     * loading panel is left as it is.
     */
    private void search(){
    	if(appState.getPNo()>0){
    		llLoading.setVisibility(View.VISIBLE);
    		isSearching = true ;
    		Thread t = new Thread(my_run);
    		t.start();
    	}
    }
    private void openLogin(){
		Intent intent = new Intent(mActivity, Login.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Login);
		mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
    /**
     * Rebuilds the relative post and reply text against mCurrentTime, and gives empty text for
     * times of zero or below. A status-1 item whose last action is 90 s older than mCurrentTime
     * gives sec = 90 > 60 and becomes status 3. Called from the timer under li_my's lock and from
     * onResume.
     */
    private void RefreshTimeView(List<QuestionItem> list) {
		if (list != null && list.size() >= 1) {
			for (int i = 0; i < list.size(); i++) {
				QuestionItem item = list.get(i);
				if (item.getPostTime() > 0) {
					item.setCustomPostTime(Util.getTimeText(item.getPostTime(),
							mCurrentTime));
				} else {
					item.setCustomPostTime("");
				}
				if (item.getReplyTime() > 0) {
					item.setCustomReplyTime(Util.getTimeText(
							item.getReplyTime(), mCurrentTime));
				} else {
					item.setCustomReplyTime("");
				}
				/** 根据状态来控制 */
				if(item.getStatusID()==1 && item.getLastActionTimeLong()>0){
					long sec = ((mCurrentTime - item.getLastActionTimeLong())/1000) ;
					if(sec>mAllowModifySeconds){
						item.setStatusID(3);
					}
				}
			}
		}
	}
    
   
	/**
	 * Status 2 opens QuestionUpdate and every other status opens QuestionDetail, with the same
	 * bundle in both cases. The result returns as RC_View, and onActivityResult applies it to
	 * mSelectItem.
	 */
	private void ViewQuestion(int nPKID, String strKeyPattern,boolean isMy,int statusID) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", nPKID);
		bundle.putInt("dataType", 1007);
		bundle.putString("KeyPattern", strKeyPattern);
		bundle.putString("mainTitle", "查看提问");
		bundle.putBoolean("isOnlyView", true);
		bundle.putBoolean("isMy", isMy);
		bundle.putBoolean("allowSaveHistory", true);
		Intent intent;
		/** 对于草稿，直接转编辑 */
		if (statusID == 2) {
			intent = new Intent(mActivity, QuestionUpdate.class);
		} else {
			intent = new Intent(mActivity, QuestionDetail.class);
		}
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_View);
		mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);

	}
    /**
     * Runs only when no search is in progress and a user is signed in. It resets paging to 1 and
     * shows the progress dialog, which the handler closes once my_run posts its result.
     */
    private void doSearch(String strKeys){
		if(!isSearching && appState.getPNo()>0){
			isSearching = true ;
			isMySearching = true ;
			processDialog.show();
			pageIndex_My = 1 ;
			isSearching = true ;
			Thread tMy = new Thread(my_run);
			tMy.start();
		}
	}
    
    /**
     * Cancels one question off the UI thread. Success with data true posts MSG_CANCEL_SUCC.
     * Success with data false posts MSG_CANCEL_FAIL carrying rd, so the error code can be shown. A
     * failed request posts Msg_Error.
     */
    private class CancelThread extends Thread{
    	
    	int questionPNo ;
    	public CancelThread(int question){
    		questionPNo = question;
    	}
    	@Override
    	public void run(){
    		ResultData rd = manMy.cancelQuestion(questionPNo, appState.getPNo()) ;
    		if(rd.isSucc()){
    			if((Boolean)rd.getData()){
    				Message msg = new Message();
    	    		msg.what = MSG_CANCEL_SUCC;
    	    		handler.sendMessage(msg);
    			}else{
    				Message msg = new Message();
    	    		msg.what = MSG_CANCEL_FAIL;
    	    		msg.obj = rd ;
    	    		handler.sendMessage(msg);
    			}
    		}else{
    			handler.sendEmptyMessage(Msg_Error);
    		}
    	}
    }
    
    /**
     * Ignores zero or negative times, so a missing server time keeps the current clock base.
     */
    private void SetCurrentTime(long time) {
		if (time > 0) {
			mCurrentTime = time;
		}
	}
    /**
     * Clears and refills li_my in place, so the adapter, which holds this same list, shows the new
     * contents. Cache flags are set before the items are added.
     */
    private void setList(List<QuestionItem> list) {
		if (li_my != null) {
			li_my.clear();
			updateCacheFlag(list);
			li_my.addAll(list);
		} else {
			li_my = Collections.synchronizedList(list);
		}
	}
    /**
     * Flags an item when its preference entry holds text that is not blank. Example: pkid 42 reads
     * "Comment_Cache_42", and an empty or missing value clears the flag.
     */
    private void updateCacheFlag(List<QuestionItem> items) {
    	for (QuestionItem item : items) {
    		String commentCache = sharePre.getString("Comment_Cache_" + item.getPkid(), "") ;
    		if (commentCache != null && commentCache.trim().length() > 0) {
    			item.setCacheFlag(true);
    		} else {
    			item.setCacheFlag(false);
    		}
    	}
    }
    /**
     * Shows the progress dialog before searching, and the handler closes it when a result arrives.
     */
    public void reLoad(){
		processDialog.show();
		search() ;
	}
    /**
     * Reloads page 1 without setting isSearching and without showing any loading UI.
     */
    public void reLoadInThread(){
		Thread t = new Thread(my_run);
		t.start();
	}
    /**
     * Acts only after the first load has finished and when no search or diff refresh is running.
     */
    public void RefreshList(){
		if(mLoad_My && !isSearching && !mRefreshList){
			/** 更新列表内容*/
			reLoadInThread();
		}
	}
    
    @Override
    public void onRefresh() {
		isSearching = true ;
		pageIndex_My = 1;
		Thread t = new Thread(my_run);
		t.start();
	}
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Positions are offset by the header, as in item clicks. Status 1 offers Open and Cancel,
		// status 2 offers Edit and Cancel, and any other status offers Open only.
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = mi.position - 1;
		if(pos<li_my.size()){
			QuestionItem item = li_my.get(pos);
			menu.setHeaderTitle("操作");

			int statusID = item.getStatusID();
			if (statusID == 1) {
				menu.add(Menu.NONE, MenuID_View, 1, "打开");
				menu.add(Menu.NONE, MenuID_Cancel, 3, getText(R.string.button_goback));
			} else if (statusID == 2) {
				menu.add(Menu.NONE, MenuID_Edit, 2, getText(R.string.button_edit));
				menu.add(Menu.NONE, MenuID_Cancel, 3, getText(R.string.button_goback));
			} else {
				menu.add(Menu.NONE, MenuID_View, 1, "打开");
			}
		}
	}
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Positions at or past the list size, such as the footer, go straight to the default
		// handling.
		int pos = info.position - 1;
		if(pos>=li_my.size()){
			return super.onContextItemSelected(item);
		}
		QuestionItem qItem = li_my.get(pos);
		switch (item.getItemId()) {
		case MenuID_Cancel:
			
			mSelectQuestionPKID = qItem.getPkid() ;
			mSelectItem = qItem ;
			cancelQuestion(qItem.getPkid());
			break;
		case MenuID_Edit:
		case MenuID_View:
			mSelectQuestionPKID = qItem.getPkid() ;
			mSelectItem = qItem ;
			ViewQuestion(qItem.getPkid(), My_KeyPattern, true, qItem.getStatusID());
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
    /**
     * Asks for confirmation first. The progress dialog shown on confirm is closed by the handler
     * after CancelThread posts its result.
     */
    protected void cancelQuestion(final int questionPNo) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("确定要撤消此问题吗？")
					.setTitle("提示")
					.setPositiveButton("撤消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									processDialog.show();
									CancelThread t = new CancelThread(questionPNo);
									t.start();
								}
							})
					.setNegativeButton("再看看", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
			builder.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Maps error codes 1, 2 and 3 to text. Any other code gives an empty string, so the toast
     * shows only its prefix.
     */
    private String getCancelErrorMessage(int errorCode) {
    	String result = "" ;
    	if (errorCode == 2) {
    		result = getText(R.string.msg_not_allow_operate).toString();
    	} else if (errorCode == 3) {
    		result = getText(R.string.msg_data_not_exist).toString();
    	} else if (errorCode == 1) {
    		result = getText(R.string.msg_operate_fail).toString();
    	}
    	return result ;
    }
	/**
	 * Always loads page 1 of the signed-in user's questions. On success it posts the data and
	 * saves the raw XML as history under (PNo, 8000). On failure it reads that history and uses it
	 * only when it has more than one item; arg1 = 1 tells the handler to toast that history is
	 * shown. Otherwise it posts an empty list as Msg_Error, which empties li_my.
	 */
	Runnable my_run = new Runnable(){
		@Override
		public void run() {
			try{
					pageIndex_My = 1;
					int nReplyUserID = -1;
					int nPostUserID = appState.getPNo();
					int nCloseFlag = -1 ;
					ResultData result = manMy.search(SearchKeys, -1, nReplyUserID, false,
					       nPostUserID, false, pageIndex_My,nCloseFlag);
					if(result.isSucc()){
						Message msg = new Message();
			        	msg.obj = result.getData();
			        	msg.what=Msg_LoadMy;
			        	handler.sendMessage(msg);
			        	SaveHistoryThread tSave = new SaveHistoryThread(mActivity,
	        					nPostUserID, 8000, result.getXml());
			    		tSave.start();
					}else{
						List<QuestionItem> list = getHistory(nPostUserID, 8000);
						if(list != null && list.size() > 1){
							Message msg = new Message();
							msg.arg1 = 1 ;
				        	msg.obj = list ;
				        	msg.what=Msg_LoadMy;
				        	handler.sendMessage(msg);
						}else{
							Message msg = new Message();
				        	msg.obj = new ArrayList<QuestionItem>();
				        	msg.what=Msg_Error;
				        	handler.sendMessage(msg);
				        	isSearching = false ;
						}
					}
			}catch(Exception ex){
				isSearching = false;
				ex.printStackTrace();;
			}
		}
	};
	
	
	/**
	 * Asks for pageIndex_My + 1 and advances the index only on success. Example: after page 1, a
	 * success moves it to 2. The finally block clears mLoadMore_My even after an exception, so
	 * later scrolls can load again.
	 */
	Runnable run_LoadMyMore = new Runnable() {
		@Override
		public void run() {
			try {
				int nReplyUserID = -1;
				try {
					
					int nPostUserID = appState.getPNo();
					int nCloseFlag = -1 ;
					ResultData result = manMy.search(SearchKeys, -1,
							nReplyUserID, false, nPostUserID, false,
							pageIndex_My +1, nCloseFlag);
					if (result.isSucc()) {
						pageIndex_My = pageIndex_My + 1;
						Message msg = new Message();
						msg.what = Msg_LoadMyMore;
						msg.obj = result.getData();
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(Msg_Error);
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} finally{
				mLoadMore_My = false;
			}
		}
	};
	
	/**
	 * Joins all pkids into one comma list. Example: items 5, 9 and 12 give "5,9,12". It fetches a
	 * Hashtable keyed by pkid string and updates counts in place. Items missing from the table
	 * keep their old count, and an empty list sends no request.
	 */
	Runnable refreshCommentCount = new Runnable() {
		@Override
		public void run() {
			try {
				String questionPNos = "";
				if (li_my != null && li_my.size() > 0) {
					for (int i = 0; i < li_my.size(); i++) {
						questionPNos = questionPNos
								+ li_my.get(i).getPkid() + ",";
					}
				}
				if (questionPNos.trim().length() < 1) {
					return;
				}
				if (questionPNos.endsWith(",")) {
					questionPNos = questionPNos.substring(0, questionPNos.length() - 1);
				}
			
				ResultData rd = manMy.getCommentCountList(questionPNos);
				if (rd.isSucc()) {
					Hashtable items = (Hashtable) rd.getData();
					if (li_my != null && li_my.size() > 0) {
						for (int i = 0; i < li_my.size(); i++) {
							QuestionItem item = li_my.get(i);
							Integer nNewComment = (Integer) items.get(String
									.valueOf(item.getPkid()));
							if (nNewComment != null) {
								item.setCommentCount(nNewComment.intValue());
							}
						}
					}
					handler.sendEmptyMessage(Msg_RefreshComment);
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Compares a fresh page 1 with li_my. Server items not yet held go into lAdd, and held items
	 * that match only get their reply flag updated. Of the first 10 held items, any not on the new
	 * page go into lDel. Example: held 7,6,5, new 8,7,6 gives lAdd [8] and lDel [5]. The handler
	 * applies both lists.
	 */
	Runnable refresh_run = new Runnable(){
		@Override
		public void run() {
			try{
					mRefreshList = true ;
					int nReplyUserID = -1;
					int nPostUserID = appState.getPNo();
					int nCloseFlag = -1 ;
					int pageIndex = 1 ;
					ResultData result = manMy.search(SearchKeys, -1, nReplyUserID, false,
					       nPostUserID, false, pageIndex,nCloseFlag);
					if(result.isSucc()){
						List<QuestionItem> lNew = (List<QuestionItem>)result.getData();
						boolean bFind = false ;
						List<QuestionItem> lAdd = new ArrayList<>();
						for(QuestionItem li_new : lNew){
							bFind = false ;
							int nPKID = li_new.getPkid();
							for(QuestionItem li : li_my){
								if(li.getPkid()==nPKID){
									li.setReplyFlag(li_new.getReplyFlag());
									bFind = true ;
									break ;
								}
							}
							if(!bFind){
								lAdd.add(li_new);
							}
						}
						List<QuestionItem> lDel = new ArrayList<>();
						int index = 0 ;
						for(QuestionItem li : li_my){
							bFind = false ;
							int nPKID = li.getPkid();
							for(QuestionItem li_new : lNew){
								if(li_new.getPkid()==nPKID){
									bFind = true ;
									break ;
								}
							}
							if(!bFind){
								lDel.add(li);
							}
							index = index + 1;
							if(index>=10) break ;
						}
						Object[] aObj = {lAdd,lDel};
						Message msg = new Message();
						msg.obj = aObj ;
						msg.what=Msg_RefreshList;
			        	handler.sendMessage(msg);
					}
			}catch(Exception ex){
				ex.printStackTrace();;
			}finally{
				mRefreshList=false ;
			}
		}
	};
	
	private static final int Msg_Error = -1 ;
	private static final int Msg_LoadMy = 0 ;
	private static final int Msg_RefreshTime = 1000 ;
	private static final int Msg_RefreshList = 1001 ;
	private static final int Msg_RefreshComment = 1002 ;
	
	/**
	 * Created with the UI thread's looper, so every list and view change happens on that thread.
	 * The progress dialog is dismissed after every message, timer ticks included.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_Error:
                // An empty list posted by my_run replaces li_my here. The toast is shown only
                // while the fragment is attached, so a late failure after detaching makes no
                // toast.
                if (msg.obj != null) {
					List<QuestionItem> list = (List<QuestionItem>) msg.obj;
					setList(list);
				}
                try{
                	if(isAdded())
    					Toast.makeText(mActivity,mActivity.getString(R.string.network_error),Toast.LENGTH_SHORT).show();
                }catch(Exception e){
                	
                }
				if(myAdapter!=null)
					myAdapter.notifyDataSetChanged();
				
				llLoading.setVisibility(View.GONE);
				lvMy.onRefreshComplete();
				break;    
			// Records the search keys, key pattern and server time, then applies the footer rule.
			// The adapter is created on the first load and only notified after that. The total
			// count is reported to the host activity.
			case Msg_LoadMy:
				isMySearching = false;
				My_Last_SearchKeys = SearchKeys;
				My_KeyPattern = manMy.KeyPattern;
				SetCurrentTime(manMy.CurrentTime);
				if (msg.obj != null) {
					List<QuestionItem> list = (List<QuestionItem>) msg.obj;
					setList(list);
				}
				if(li_my.size()<manMy.TotalCount){
					lvMy.removeFooterView(foot);
					lvMy.addFooterView(foot);
				}else{
					lvMy.removeFooterView(foot);
				}
				if(myAdapter==null){
					myAdapter = new QuestionListAdapter(mActivity, li_my);
					lvMy.setAdapter(myAdapter);
				}else{
					myAdapter.notifyDataSetChanged();
				}
				isSearching = false;
				mLoad_My = true;
				
				llLoading.setVisibility(View.GONE);
				mListener.onMyQuestionChange(manMy.TotalCount);
				boolean isHistory = false;
				if (msg.arg1 == 1) {
					isHistory = true;
				} 
				if (isHistory && isAdded()) {
					Toast.makeText(mActivity, mActivity.getString(R.string.history_msg), Toast.LENGTH_SHORT).show();
				}
				lvMy.onRefreshComplete();
				break;
			// Appends the page and drops the footer once all items are held. Example: 40 held,
			// total 45, and a page of 5 gives 45 >= 45, so the footer is removed.
			case Msg_LoadMyMore:
				List<QuestionItem> questionMore = (List<QuestionItem>) msg.obj;
				updateCacheFlag(questionMore);
				li_my.addAll(questionMore);
				if (li_my.size() >= manMy.TotalCount) {
					lvMy.removeFooterView(foot);
				}
				SetCurrentTime(manMy.CurrentTime);
				myAdapter.notifyDataSetChanged();
				mListener.onMyQuestionChange(manMy.TotalCount);
				break;
			case Msg_RefreshTime:
			case Msg_RefreshComment:
				if (myAdapter != null) {
					myAdapter.notifyDataSetChanged();
				}
				break;
			// New items go to the top in server order. Items in lDel are the very objects taken
			// from li_my, so removeAll takes out exactly those.
			case Msg_RefreshList:
					Object[] aObj = (Object[]) msg.obj ;
					List<QuestionItem> lAdd = (List<QuestionItem>)aObj[0];
					List<QuestionItem> lDel = (List<QuestionItem>)aObj[1];
					if(lAdd.size()>0){
						li_my.addAll(0, lAdd);
					}
					if(lDel.size()>0){
						li_my.removeAll(lDel);
					}
					if(myAdapter!=null){
						myAdapter.notifyDataSetChanged();
					}
					mListener.onMyQuestionChange(manMy.TotalCount);
				break ;
			// Reports one fewer question to the host while leaving manMy.TotalCount unchanged.
			case MSG_CANCEL_SUCC:
				Toast.makeText(mActivity, "撤消成功", Toast.LENGTH_SHORT).show();
				li_my.remove(mSelectItem);
				myAdapter.notifyDataSetChanged();
				mListener.onMyQuestionChange(manMy.TotalCount-1);
				break ;
			case MSG_CANCEL_FAIL:
				ResultData rd = (ResultData)msg.obj ;
				Toast.makeText(mActivity, "撤消失败。"
								+ getCancelErrorMessage(rd.getErrorCode()), Toast.LENGTH_SHORT).show();
				break ;
			default:
				break;
			}
			processDialog.dismiss();
		}
	};
	

	private void hideInput() {
		Util.hideSoftInput(mActivity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a sign-in, page 1 is reloaded in the background, the soft keyboard is hidden and
		// MainTab.RefreshTab is set.
		if (requestCode == RC_Login) { // 是否登录
			if (resultCode == Activity.RESULT_OK) {
				boolean isLogined = data.getExtras().getBoolean("isLogined", false);
				if (isLogined) {
					/** 刷新列表 */
					isSearching = true;
					Thread thread = new Thread(my_run);
					thread.start();
					hideInput();
					MainTab.RefreshTab = true;
				}
			}
		} else if (requestCode == RC_Add) {// 是否新增
			if (resultCode == Activity.RESULT_OK) {
				doSearch("");
			}
		} else if (requestCode == RC_Reg) { // 是否注册
			if (resultCode == Activity.RESULT_OK) {
				openLogin();
			}
		}else if(requestCode==RC_View){
			if (resultCode == Activity.RESULT_OK && data!=null) {
				Bundle bunde = data.getExtras();
				if (mSelectItem != null) {
					boolean cacheFlag = bunde.getBoolean("cacheflag", false);
					mSelectItem.setCacheFlag(cacheFlag);
					int statusID = bunde.getInt("statusid", -1);
					if (statusID > -1)
						mSelectItem.setStatusID(statusID);
					boolean delete = bunde.getBoolean("delete", false);
					if (delete) {
						li_my.remove(mSelectItem);
						mListener.onMyQuestionChange(manMy.TotalCount-1);
					}
					String title = bunde.getString("title", "");
					if (title.trim().length() > 0) {
						mSelectItem.setTitle(title);
					}
					String content = bunde.getString("content", "");
					if (content.trim().length() > 0) {
						mSelectItem.setSummary(PublicSystem.GetSubstringTitle(
								content, 30));
					}
					myAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page when scrolling stops on the last row and the footer is present.
			// The early return also skips the footer re-add below. With no footer but fewer items
			// than the total, the footer is added back.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& (view.getLastVisiblePosition() == view.getCount() - 1)) {
				if (lvMy.getFooterViewsCount() > 0) {
					if(mLoadMore_My) return;
					mLoadMore_My = true;
					Thread thread = new Thread(run_LoadMyMore);
					thread.start();
				}
				if (lvMy.getFooterViewsCount() < 1&& li_my.size() < manMy.TotalCount) {
					lvMy.removeFooterView(foot);
					lvMy.addFooterView(foot);
				}
			}

		}

		@Override
		public void onScroll(AbsListView listView, int first, int visibleCount,
				int total) {
			// Passes scroll events on to lvMy's own onScroll, because this listener is set on the
			// list in place of any other.
			lvMy.onScroll(listView, first, visibleCount, total);
		}

	};

	/**
	 * When signed in, it hides the login panel, refreshes comment counts, and then either starts
	 * the first load or recomputes times. When signed out, it shows the login panel. Example: a
	 * score of 50 is placed in login_remark as red text, with newlines turned into <br />.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mIsView = true;
		if(mActivity.getApplicationContext() == null){
			Toast.makeText(mActivity, "AC null", Toast.LENGTH_SHORT).show();
			return ;
		}
		if(appState.getPNo()>0){
			llLogin.setVisibility(View.GONE);
			Thread tRefreshCommentCount = new Thread(refreshCommentCount);
			tRefreshCommentCount.start();
			
			if (!mLoad_My && !isSearching) {
				Thread tAll = new Thread(my_run);
				tAll.start();
			} else {
				RefreshTimeView(li_my);
			}
		}else{
			llLogin.setVisibility(View.VISIBLE);
			int nScore = appState.getRegisterScore();
			if(nScore>0){
				tvLoginRemark.setText(Html.fromHtml(String.format(getText(R.string.login_remark)
	                    .toString().replace("\n", "<br />"),
	                    "<font color='red'>" + nScore + "</font>")));
				tvLoginRemark.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops timer-driven updates while the fragment is hidden. The timer itself keeps running
		// until onDestroy.
		mIsView = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * Reads the saved XML for (dataID, dataType) and parses it with the same reader QuestionSystem
	 * uses. my_run passes (PNo, 8000), the same key SaveHistoryThread writes with.
	 */
	private List<QuestionItem> getHistory(int dataID,int dataType) {
		DatabaseManager db = new DatabaseManager(mActivity);
		String xml = db.getHistoryDataXml(dataID, dataType);
		return manMy.readListXML(xml);
	}
}
