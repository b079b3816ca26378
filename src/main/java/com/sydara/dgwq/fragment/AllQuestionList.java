/*
 * Shows a paged list of questions fetched through QuestionSystem, loading on background threads
 * and applying each result on the UI thread through a Handler keyed by message code. other_run
 * loads page one and replaces the list, falling back to a locally saved copy when the fetch fails.
 * other_LoadMore appends the next page, and refresh_run diffs page one against the current list so
 * the handler can prepend new items and drop missing ones. The threads share li_all, pageIndex_All
 * and the mLoadMore_All, mSearching_All and mRefreshList flags that keep loads from overlapping. A
 * Timer advances a reference clock every 10 seconds and rewrites the relative time labels while
 * the fragment is visible.
 */
package com.sydara.dgwq.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.QuestionDetail;
import com.sydara.dgwq.controls.CustomListView;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.RefreshListener;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveHistoryThread;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.QuestionReplyListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AllQuestionList extends Fragment implements CustomListView.OnRefreshListener{
	private MyApp appState;
	private CustomListView lvAll=null;
	/**
	 * Both the background runnables and the timer read this list while the handler changes it;
	 * RefreshTimeView holds its lock while iterating, as a synchronized list requires.
	 */
	private List<QuestionItem> li_all=Collections.synchronizedList(new ArrayList<QuestionItem>());
	/**
	 * 1-based index of the last page loaded; doSearch and onRefresh reset it to 1, it grows only
	 * after a successful load-more, and page 10 is the scroll cap.
	 */
	private int pageIndex_All=1;
	private final int Msg_LoadAllMore=101;
	private QuestionReplyListAdapter allAdapter;
	private View foot,header_all;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int RC_View=1,RC_Login=2,RC_Add=3,RC_Reg=4;
	
	private FragmentActivity mActivity;
    private QuestionSystem manAll;
    private ProgressDialog processDialog;
    private boolean isSearching=false;
    private String SearchKeys="";
    private String All_Last_SearchKeys=" ";
    private String All_KeyPattern="";
    /**
     * Reference "now" for relative time labels: it starts at the device clock, is replaced by the
     * server's CurrentTime when that is positive, and advances 10000 ms per timer tick.
     */
    private long mCurrentTime=new Date().getTime();
    private LinearLayout llLoading;
    private boolean mLoadMore_All=false,mLoad_All=false,mSearching_All=false;
    private boolean mRefreshList=false;
    private Timer timer;
    private boolean mIsView=false;
    private SharedPreferences sharePre;
    private RefreshListener mListener;
    /**
     * Pkid of the question last opened, so onActivityResult can find it again.
     */
    private int mSelectQuestionPKID=-1;
    private static final int Msg_Error=-1,Msg_LoadAll=1;
    private static final int Msg_RefreshList=1001,Msg_RefreshTime=1000,Msg_RefreshComment=1002;
	
	// 从activity传过来，然后添加listener，这个listener的实现在activity里面
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // 判断activity是否实现了listener
	    try {
	    	// If the activity does not implement RefreshListener, the exception is swallowed and
	    	// mListener stays null.
	    	mListener = (RefreshListener) activity;
	    }catch (ClassCastException e) {  }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        this.mActivity=getActivity();
        appState=(MyApp)mActivity.getApplicationContext();
        manAll=new QuestionSystem();
        processDialog = new ProgressDialog(mActivity);
		processDialog.setMessage("数据获取中...");
		// Read by updateCacheFlag for keys of the form Comment_Cache_<pkid>.
		sharePre=mActivity.getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		LayoutInflater inflater=(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated once and reused; callers always remove it before adding it so it
		// is never attached twice.
		foot=inflater.inflate(R.layout.list_more, null, false);//加载更多
		header_all=inflater.inflate(R.layout.search_list_header, null, false);
		header_all.setFocusable(false);
		header_all.setClickable(false);
		foot.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// mLoadMore_All blocks a second load-more while one is running; the handler or
				// other_LoadMore clears it.
				if(mLoadMore_All){
					return;
				}
				mLoadMore_All=true;
				processDialog.show();
				Thread tAll = new Thread(other_LoadMore);
				tAll.start();
			}
		});
		timer = new Timer();
		// Runs on the timer thread, first after 10 s and then every 10 s; the clock always
		// advances, but labels are only rewritten while visible and no load-more or refresh is
		// running, then Msg_RefreshTime asks the handler to redraw.
		timer.scheduleAtFixedRate(new TimerTask() {
            @Override  
            public void run() {
            	mCurrentTime+=10000;
            	if(!mIsView){
					return;
				}
				if(mLoadMore_All || mRefreshList){
					return;
				}
				if(mIsView){
					RefreshTimeView(li_all);
					handler.sendEmptyMessage(Msg_RefreshTime);
				}
            }
        }, 10000, 10000);
        
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView=inflater.inflate(R.layout.fragment_all_question, container, false);
        llLoading=(LinearLayout)rootView.findViewById(R.id.llLoading);
        lvAll=(CustomListView)rootView.findViewById(R.id.lvAll);
		lvAll.setonRefreshListener(this);
		lvAll.setOnScrollListener(scrollListener);
		lvAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// Positions are shifted by one leading row, so arg2 3 maps to li_all index 2 and
				// arg2 0 is ignored.
				if(arg2<1){
					return;
				}
				int pos=arg2-1;
				if(li_all==null || li_all.isEmpty() || pos>=li_all.size()){
					return;
				}								
				// A tap past the adapter's items starts a load-more, the same as clicking the
				// footer.
				if(pos>=allAdapter.getCount()){
					if(lvAll.getFooterViewsCount()>0 && !mLoadMore_All){
						mLoadMore_All=true;
						processDialog.show();
						Thread tAll = new Thread(other_LoadMore);
						tAll.start();
						lvAll.clearFocus();
					}
				}else{
					QuestionItem item=li_all.get(pos);
					if(item !=null){
						mSelectQuestionPKID=item.getPkid();
						ViewQuestion(item.getPkid(),All_KeyPattern,false);
					}
				}
			}
		});
		// An empty list with no search running starts the first load; otherwise the view is being
		// rebuilt around data already held, so only the footer and a new adapter are set up.
		if(li_all.size()<1 && !mSearching_All){
			search();	
		}else{
			if(li_all.size()<manAll.TotalCount){
				lvAll.removeFooterView(foot);
				lvAll.addFooterView(foot);
			}else{
				lvAll.removeFooterView(foot);
			}
			
			allAdapter=new QuestionReplyListAdapter(mActivity, li_all,-1); 
			lvAll.setAdapter(allAdapter); 
		}
		return rootView;
    }
	
	@Override
	public void onDestroy() { 
	   super.onDestroy(); 
	   // Stops the timer thread so no more ticks touch the list.
	   timer.cancel(); 
	}
	
	// 搜索最新的问题
	private void search() {
		// The loading panel is hidden by the handler once other_run posts its result.
		llLoading.setVisibility(View.VISIBLE);
 	
		Thread tAll = new Thread(other_run);
		tAll.start();
 	}
	
	private void openLogin(){
		Intent intent=new Intent(mActivity,Login.class);
		Bundle bundle=new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Login);				
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	
	/**
	 * Turns post and reply times into text relative to mCurrentTime via Util.getTimeText; a time
	 * of zero or less gives empty text.
	 */
	private void RefreshTimeView(List<QuestionItem> list){
		if(list==null || list.size()<1){
			return;
		}
		
		synchronized(list){
			for(int index=0;index<list.size();index++){
				QuestionItem item=list.get(index);
				if(item.getPostTime()>0){
					item.setCustomPostTime(Util.getTimeText(item.getPostTime(),mCurrentTime));
				}else{
					item.setCustomPostTime("");
				}
				if(item.getReplyTime()>0){
					item.setCustomReplyTime(Util.getTimeText(item.getReplyTime(),mCurrentTime));
				}else{
					item.setCustomReplyTime("");
				}
			}
		}
	}
	
	/**
	 * QuestionDetail's result returns to onActivityResult under RC_View.
	 */
	private void ViewQuestion(int nPKID,String strKeyPattern,boolean isMy){
		Bundle bundle=new Bundle();
		bundle.putInt("id", nPKID);
		bundle.putInt("dataType",1007);
		bundle.putString("KeyPattern",strKeyPattern);
		bundle.putString("mainTitle", "查看提问");
		bundle.putBoolean("isOnlyView", true);
		bundle.putBoolean("isMy", isMy);
		bundle.putBoolean("allowSaveHistory",true);
		
		Intent intent=new Intent(mActivity,QuestionDetail.class);
		intent.putExtras(bundle);
		startActivityForResult(intent,RC_View);
		mActivity.overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	
	/**
	 * isSearching prevents overlapping searches; the handler clears it at the end of every message
	 * it handles.
	 */
	private void doSearch(String strKeys){
		if(!isSearching){
			isSearching=true;
			processDialog.show();
			pageIndex_All = 1;
			Thread tAll = new Thread(other_run);
			tAll.start();
		}
	}
	
	/**
	 * A non-positive server time is ignored and the local clock is kept.
	 */
	private void SetCurrentTime(long time){
		if(time>0){
			mCurrentTime=time;
		}
	}
	
	private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires when scrolling stops with the last row visible; the toast appears from page 10
			// on, but loading is gated only by the footer's presence.
			if(scrollState == SCROLL_STATE_IDLE) { 
				if (view.getLastVisiblePosition() == view.getCount() - 1) { 
					if(pageIndex_All>=10){
						Toast.makeText(mActivity,"只能看前10页的问题", Toast.LENGTH_SHORT).show();
					}
					
					if(lvAll.getFooterViewsCount()>0){
						if(mLoadMore_All){
							return;
						}
						mLoadMore_All=true;
						
						Thread thread = new Thread(other_LoadMore);
						thread.start();
					}
					
					// Puts the footer back if it was removed while items remain and fewer than 10
					// pages are loaded.
					if(lvAll.getFooterViewsCount()<1 && li_all.size()<manAll.TotalCount && pageIndex_All<10){
						lvAll.removeFooterView(foot);
						lvAll.addFooterView(foot);
					}
				} 
			} 
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// Passes scroll positions on to CustomListView, since this listener is set in its
			// place.
			lvAll.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	};
	
	/**
	 * Refills li_all in place rather than replacing it, since the adapter was built with this list
	 * object; the null branch wraps the given list instead and sets no cache flags.
	 */
	private void setList(List<QuestionItem> list){
		if(li_all != null){
			li_all.clear();
			updateCacheFlag(list);
			li_all.addAll(list);
		}else{
			li_all=Collections.synchronizedList(list);
		}
	}
	
	/**
	 * All list and view changes happen here on the UI thread; the runnables only post messages.
	 */
	private Handler handler=new Handler(){
 		@Override
 		public void handleMessage(Message msg) {
 			switch(msg.what){
	 			// other_run's empty-list case clears the list, while a null obj, sent by load-more
	 			// and exception paths, leaves the items as they are.
	 			case Msg_Error:{
 					if(msg.obj!=null){
 						setList((List<QuestionItem>)msg.obj);
 					}
 					llLoading.setVisibility(View.GONE);
 					lvAll.onRefreshComplete();
 					try{ 						
 						Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
 					}catch(Exception exp){}
 					if(allAdapter!=null){
	 					allAdapter.notifyDataSetChanged();
	 				}
 				}
 				break;
 			case Msg_LoadAll:{
 					// Records the keys and highlight pattern that produced this result set.
 					All_Last_SearchKeys=SearchKeys;
 					All_KeyPattern=manAll.KeyPattern;
 					SetCurrentTime(manAll.CurrentTime);
 					if(msg.obj!=null){
 						setList((List<QuestionItem>)msg.obj);
 					}
 					
 					// Shows the footer only while items remain, e.g. 20 loaded of TotalCount 45
 					// shows it, and 45 of 45 removes it.
 					if(li_all.size()<manAll.TotalCount){
						lvAll.removeFooterView(foot);
						lvAll.addFooterView(foot);
					}else{
						lvAll.removeFooterView(foot);
					}
 					
 					if(allAdapter==null){
 						allAdapter=new QuestionReplyListAdapter(mActivity,li_all,-1);
 						lvAll.setAdapter(allAdapter);
 					}else{
 						allAdapter.notifyDataSetChanged();
 					}
 					mLoad_All=true;
 					mListener.onAllQuestionChange(manAll.TotalCount);
 					llLoading.setVisibility(View.GONE);
 					lvAll.onRefreshComplete();
 					
 					// arg1 of 1 is set only by other_run's fallback and marks data read from local
 					// history.
 					boolean isHistory=(msg.arg1==1)?true:false;
 					if(isHistory){
 						Toast.makeText(mActivity, mActivity.getString(R.string.history_msg), Toast.LENGTH_SHORT).show();
 					}
 				}
 				break;
  			case Msg_LoadAllMore:{
  					List<QuestionItem> questionMore=(List<QuestionItem>)msg.obj;
  					if(questionMore==null){
  						mLoadMore_All=false;
  	 				}else{
 						// Appended items get their cache flags before they are shown.
 						updateCacheFlag(questionMore);
 						li_all.addAll(questionMore);
 						allAdapter.notifyDataSetChanged();
 						mListener.onAllQuestionChange(manAll.TotalCount);
 						
 						// Stops further pages once everything is loaded or page 10 is reached.
 						if(li_all.size()>=manAll.TotalCount || pageIndex_All>=10){
 		 					lvAll.removeFooterView(foot);
 		 				}
 		 				SetCurrentTime(manAll.CurrentTime);
 		 				mLoadMore_All=false;
 					}
	 			}
	 			break;
 			case Msg_RefreshTime:
 			case Msg_RefreshComment:{
					if(allAdapter!=null){
						allAdapter.notifyDataSetChanged();
					}
	 			}
 				break;
 			case Msg_RefreshList:
	 			{
	 				// obj is the {added, deleted} pair built by refresh_run.
	 				Object[] aObj=(Object[])msg.obj;
	 				List<QuestionItem> lAdd=(List<QuestionItem>)aObj[0];
	 				List<QuestionItem> lDel=(List<QuestionItem>)aObj[1];
	 				
	 				if(lAdd.size()>0){
	 					List<QuestionItem> temp=new ArrayList<QuestionItem>();
	 					// Adds only pkids not already present and inserts them at the top, keeping
	 					// the server's order.
	 					for(QuestionItem li: lAdd){
	 						boolean find=false;
	 						int pkid=li.getPkid();
	 						for(QuestionItem liOld: li_all){
	 							if(pkid==liOld.getPkid()){
	 								find=true;
	 								break;
	 							}
	 						}
	 						if(!find){
	 							temp.add(li);
	 						}
	 					}
	 					if(temp.size()>0){
	 						li_all.addAll(0, temp);
	 					}
	 				}
	 				if(lDel.size()>0){
	 					// lDel holds the same objects taken from li_all, so removeAll finds them.
	 					li_all.removeAll(lDel);
	 				}
	 				
	 				if(allAdapter!=null){
	 					allAdapter.notifyDataSetChanged();
	 				}
	 				mListener.onAllQuestionChange(manAll.TotalCount);
 				}
	 			break;
 			default:
 				break;
 			}
 			// Runs after every message, the timer's redraw included, so the dialog is dismissed
 			// and isSearching cleared each time.
 			isSearching=false;
 			processDialog.dismiss(); 			
 		}
	};
	
	/**
	 * Reads the XML that SaveHistoryThread stores under id 0 and type 9000, and parses it with
	 * readListXML.
	 */
	private List<QuestionItem> getHistory(int dataID,int dataType){
    	DatabaseManager db=new DatabaseManager(mActivity);
    	String xml=db.getHistoryDataXml(dataID, dataType);
    	return manAll.readListXML(xml);
    }
	
	Runnable other_run=new Runnable(){
		@Override
		public void run(){
			try {
				mSearching_All=true;
				int nCloseFlag=-1;		
				// Uses pageIndex_All, which callers reset to 1 except onResume.
				ResultData result=manAll.search(SearchKeys,1,-1,false,-1,false,pageIndex_All,nCloseFlag);
				if(result.isSucc()){
					Message msg=new Message();
					msg.obj=result.getData();
					msg.what=Msg_LoadAll;
					handler.sendMessage(msg);
					// The raw XML of a successful fetch is saved as the fallback copy after the
					// message is posted.
					SaveHistoryThread tSave = new SaveHistoryThread(mActivity,0,9000,result.getXml());
					tSave.start();
				}else{
					List<QuestionItem> list =getHistory(0,9000);

					// A saved copy is used only when it holds more than one item; otherwise an
					// empty list is posted as an error.
					if(list!=null && list.size()>1){
						Message msg=new Message();
						msg.obj=list;
						msg.arg1=1;
						msg.what=Msg_LoadAll;
						handler.sendMessage(msg);
					}else{
						Message msg=new Message();
						msg.obj=new ArrayList<QuestionItem>();
						msg.what=Msg_Error;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception posts Msg_Error with no obj, so the current list is kept.
				handler.sendEmptyMessage(Msg_Error);
			}finally{
				mSearching_All=false;
			}
		}
 	};
 	
 	Runnable other_LoadMore=new Runnable(){
		@Override
		public void run(){
			int nCloseFlag=-1;
			try{
					// Requests the page after the last one loaded and advances the index only on
					// success, e.g. page 3 loaded requests 4 and pageIndex_All becomes 4.
					ResultData result=manAll.search(SearchKeys,1,-1,false,-1,false,pageIndex_All+1,nCloseFlag);
					if(result.isSucc()){
						pageIndex_All++;
	 					Message msg=new Message();
		 				msg.what=Msg_LoadAllMore;
		 				msg.obj=result.getData();
		 				handler.sendMessage(msg);
					}else{
						// Cleared here because the handler's Msg_Error branch does not clear it.
						mLoadMore_All=false;
						handler.sendEmptyMessage(Msg_Error);
					}
 			}catch(Exception e){
 				e.printStackTrace();
 				mLoadMore_All=false;
 				handler.sendEmptyMessage(Msg_Error);
 			}
		}
 	};

 	Runnable refreshCommentCount=new Runnable(){
 		@Override
 		public void run(){
 			try{
 				String questionPNos="";
 				if(li_all!=null && li_all.size()>0){
 					for(int index=0;index<li_all.size();index++){
 						// Builds a comma list of pkids such as "12,15,20,", and the trailing comma
 						// is cut off below.
 						questionPNos+=li_all.get(index).getPkid()+",";
 					}
 				}
 				if(questionPNos.trim().length()<1){
 					return;
 				}
 				if(questionPNos.endsWith(",")){
 					questionPNos=questionPNos.substring(0,questionPNos.length()-1);
 				}
 				ResultData rd=manAll.getCommentCountList(questionPNos);
 				if(rd.isSucc()){
 					// Counts come back keyed by the pkid as a string; items missing from the map
 					// keep their count.
 					Hashtable<String,Integer> items=(Hashtable<String,Integer>)(rd.getData());
 					if(li_all!=null && li_all.size()>0){
	 					for(int index=0;index<li_all.size();index++){
	 						QuestionItem item=li_all.get(index);
	 						Integer nNewComment=items.get(String.valueOf(item.getPkid()));
	 						if(nNewComment!=null){
	 							item.setCommentCount(nNewComment);
	 						}
	 					}
 					}
 					handler.sendEmptyMessage(Msg_RefreshComment);
 				}
 			}catch(Exception e){
 				e.printStackTrace();
 			}
 		}
 	};
 	
 	Runnable refresh_run=new Runnable(){
		@Override
		public void run(){
			try{
				mRefreshList=true;
				int pageIndex=1;	
				int nCloseFlag=-1;
				// Always fetches page one, whatever page the list has reached.
				ResultData result=manAll.search(SearchKeys,1,-1,false,-1,false,pageIndex,nCloseFlag);
				if(result!=null && result.isSucc()){
					List<QuestionItem> lNew=(List<QuestionItem>)result.getData();
					List<QuestionItem> lAdd=new ArrayList<QuestionItem>();
					
					// Collects new items whose pkid is not in li_all.
					for(QuestionItem li_new: lNew){
 						boolean bFind=false;
 						int nPKID=li_new.getPkid();
 						for(QuestionItem li: li_all){
 							if(li.getPkid()==nPKID){
 								bFind=true;
 								break;
 							}
 						}if(!bFind){
 							lAdd.add(li_new);
 						}
 					}
					List<QuestionItem> lDel=new ArrayList<QuestionItem>();
					int index=0;
 					// Only the first 10 items of li_all are checked, so with 30 loaded, only items
 					// 0 to 9 that are missing from page one can be deleted.
 					for(QuestionItem li: li_all){
 						boolean bFind=false;
 						int nPKID=li.getPkid();
 						for(QuestionItem li_new: lNew){
 							if(li_new.getPkid()==nPKID){
 								bFind=true;
 								break;
 							}
 						}
 						if(!bFind){
 							lDel.add(li);
 						}
 						index++;
 						if(index>=10){
 							break;
 						}
 					}
 					
 					Object[] aObj={lAdd,lDel};
 					Message msg=new Message();
 					msg.obj=aObj;
 					msg.what=Msg_RefreshList;
 					handler.sendMessage(msg);
				}
			}catch(Exception exp){
				exp.printStackTrace();
			}finally{
				// Cleared on every outcome so RefreshList can run again.
				mRefreshList=false;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==RC_Login){
			
		}else if(requestCode==RC_Add){
			if(resultCode == Activity.RESULT_OK){
	 			doSearch(SearchKeys);
	 		}
		}else if(requestCode==RC_Reg){
			if(resultCode==Activity.RESULT_OK){
				openLogin();
			}
		}else if(requestCode == RC_View){
			// Copies the returned cacheflag onto the opened question, stopping at the first
			// matching pkid.
			if(resultCode == Activity.RESULT_OK){
				Bundle bundle = data.getExtras();
				boolean cacheflag = bundle.getBoolean("cacheflag",false);
				for(QuestionItem item: li_all){
					if(mSelectQuestionPKID==item.getPkid()){
						item.setCacheFlag(cacheflag);
						allAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * A non-blank Comment_Cache_<pkid> preference marks the item as cached.
	 */
	private void updateCacheFlag(List<QuestionItem> items){
		for(QuestionItem item: items){
			String commentCache=sharePre.getString("Comment_Cache_"+item.getPkid(), "");
			if(commentCache==null || commentCache.trim().length()<=0){
				item.setCacheFlag(false);
			}else{
				item.setCacheFlag(true);
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mIsView=true;
		if(mActivity.getApplicationContext()==null){
			return;
		}
		// Comment counts are refreshed on every resume; a full load starts only if no load has
		// finished and none is running.
		Thread tRefreshCommentCount=new Thread(refreshCommentCount);
		tRefreshCommentCount.start();
		if(mLoad_All || mSearching_All){
			RefreshTimeView(li_all);
		}else{
			Thread tAll = new Thread(other_run);
			tAll.start();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		mIsView=false;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	/**
	 * Ignored until the first load has finished or while a refresh is already running.
	 */
	public void RefreshList(){
		if(!mLoad_All || mRefreshList){
			return;
		}
		Thread t =new Thread(refresh_run);
		t.start();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads page one, replacing the list; the handler calls
		// onRefreshComplete.
		pageIndex_All = 1;
		Thread tAll = new Thread(other_run);
		tAll.start();
	}
}
