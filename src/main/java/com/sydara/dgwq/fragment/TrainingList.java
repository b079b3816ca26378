/*
 * Shows a paged list of training items in a pull-to-refresh list. Each page is fetched on a worker
 * thread, and results reach the UI thread through a Handler. run() loads page pageIndex and falls
 * back to cached XML history when the request fails. setList posts a replacement of data_list to
 * the UI thread, and the GetData message then sets up the footer and binds or refreshes the
 * adapter. run_LoadMore fetches the next page and appends it through Msg_LoadMore; the footer
 * stays attached only while data_list holds fewer items than dataSystem.TotalCount.
 */
package com.sydara.dgwq.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.TrainingDetail;
import com.sydara.dgwq.controls.CustomListView;
import com.sydara.dgwq.util.DataItem;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.wradapter.TrainingListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class TrainingList extends Fragment implements Runnable,CustomListView.OnRefreshListener{
	private FragmentActivity mActivity;
	private CustomListView lvList=null;
	private View foot,header_all;
	private ProgressDialog processDialog;
	private LinearLayout llLoading;
	private MyApp appState;
	private DataItemSystem dataSystem;
	/**
	 * Synchronized because worker threads read it during the comment-count refresh while the UI
	 * thread replaces and appends to it.
	 */
	private List<DataItem> data_list = Collections.synchronizedList(new ArrayList<DataItem>());
	private TrainingListAdapter dataAdapter;
	private RelativeLayout layoutAd2;  
	private static final int MSG_ViewAd=100;
	
	private final int GetData=0;
	private final int Msg_LoadMore=2;
	private final int Msg_Error=10;
	private final int Msg_RefreshComment=101;
	/**
	 * 1-based number of the last page merged into the list; onRefresh resets it to 1 and a
	 * successful load-more advances it by one.
	 */
	private int pageIndex=1;
	private int pageSize=20;
	
	private boolean mShowTime=true;
	private boolean isSearching=false;
	private String SearchKeys="";
	private boolean mSearching_All=false;
	/**
	 * Stops a second load-more thread from starting while one is running; it is set before the
	 * thread starts and cleared in run_LoadMore's finally block.
	 */
	private boolean mLoadMore=false;
	private SharedPreferences sharePre;
	
	//栏目ID
	public int PID=202;
	/**
	 * Read by run(); when both PID and SubClassID are below 1, no request is made and an empty
	 * list is shown.
	 */
	public int SubClassID=0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mActivity=getActivity();
		appState=(MyApp)mActivity.getApplicationContext();
		dataSystem=new DataItemSystem();
		processDialog=new ProgressDialog(mActivity);processDialog.setMessage("数据获取中...");
		sharePre = mActivity.getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);  
		// Footer row shown at the list end while more pages exist; clicking it starts the same
		// load-more thread that scrolling to the bottom does.
		foot = ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_more, null, false);	
		header_all=((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_list_header, null, false);
		header_all.setFocusable(false);header_all.setClickable(false);
		foot.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
					if(mLoadMore){return;}
					mLoadMore=true;
					processDialog.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();		
				}			
		});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
		
		llLoading=(LinearLayout)rootView.findViewById(R.id.llLoading);

		lvList = (CustomListView)rootView.findViewById(R.id.lvList);		
		lvList.setonRefreshListener(this);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Adapter positions are arg2-1 here. A position at or past the adapter count, for
				// example arg2=21 with 20 items, is the footer row, so it starts load-more instead
				// of opening an item.
				if ((arg2-1)>=dataAdapter.getCount()) {
				    if (lvList.getFooterViewsCount()>0&&!mLoadMore) {
				    	mLoadMore=true;
				    	processDialog.show();
						Thread thread = new Thread(run_LoadMore);
						thread.start();		
						foot.clearFocus();
				    }
				}else {
					DataItem item=dataAdapter.getSelectedItem(arg2-1);
					int subid = item.getTypeid();
					// The detail screen receives an address built from the item's video file name,
					// plus the item id.
					String url = "http://media.example/zgkt/"+item.getVideoFileName();
					Bundle bundle=new Bundle();
					bundle.putString("url", url);
					bundle.putInt("id", item.getId());

					Intent intent=new Intent(mActivity, TrainingDetail.class);
					intent.putExtras(bundle);  
					startActivity(intent);
				}			
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				// With no footer attached and items still remaining, scrolling re-adds the footer.
				// Otherwise a scroll coming to rest (state 0) with the last row visible starts
				// load-more.
				if(lvList.getFooterViewsCount()<1){
					if(data_list.size()<dataSystem.TotalCount){
						lvList.removeFooterView(foot);	
						lvList.addFooterView(foot);	
					}
				}else{			
				if(scrollState==0&&view.getLastVisiblePosition()==view.getCount()-1){
					if(!mLoadMore){	
						mLoadMore=true;
						Thread thread = new Thread(run_LoadMore);
						thread.start();	
					}
				}	
			  }		
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {												
				lvList.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		
		// With an empty list, the data is fetched by run() on a worker thread. When the view is
		// recreated with data already loaded, the existing list is rebound without refetching.
		if (data_list.size()<1&&!mSearching_All) {		
			Thread thread = new Thread(TrainingList.this);
			thread.start();
			llLoading.setVisibility(View.VISIBLE);
		} else {
			if(data_list.size()<dataSystem.TotalCount){
				// Removing before adding keeps at most one copy of the footer attached.
				lvList.removeFooterView(foot);	lvList.addFooterView(foot);	
			}else{
				lvList.removeFooterView(foot);
			}						
			dataAdapter = new TrainingListAdapter(mActivity, data_list);
			lvList.setAdapter(dataAdapter);
		}
		
		return rootView;
	}

	@Override
	public void run() {
		try {
			if(SubClassID<1&&PID<1){
				setList(new ArrayList<DataItem>());
				handler.sendEmptyMessage(GetData);
			}else{
				int areaID=sharePre.getInt("AREA_ID", 0);
				int pageID=0;
				// pageIndex is 1 on first load and after onRefresh, so this fetches the first
				// pageSize (20) items.
				ResultData data = dataSystem.getDataItemList(PID, SubClassID, areaID, pageSize, pageIndex, pageID);
				if(data.isSucc()){
					setList((List<DataItem>) data.getData());
					// The raw XML of a successful response is cached under PID with type 2000 on
					// its own thread; getHistory reads the same key back when a later request
					// fails.
					SaveHistoryThread tSave=new SaveHistoryThread(PID,2000,data.getXml());tSave.start();
					handler.sendEmptyMessage(GetData);
				}else{
					List<DataItem> history=getHistory(PID,2000);
					// Only history with more than one item is used; msg.obj=true tells the GetData
					// case to show the history toast.
					if(history!=null&&history.size()>1){
						setList(history);
						Message msg=new Message();
						msg.obj=true;
						msg.what=GetData;
						handler.sendMessage(msg);					
					}else{
						setList(new ArrayList<DataItem>());
						Message msg=new Message();
						msg.obj=data.getExceptionMessage();
						msg.what=Msg_Error;
						handler.sendMessage(msg);
					}
				}
			}			
		} catch (Exception e) { e.printStackTrace();   }
	}

	/**
	 * All list, adapter and footer changes happen in this handler. setList posts its update to
	 * this same handler before GetData is sent, so the list is already replaced when GetData reads
	 * its size.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch(msg.what) {
			case GetData:
				
				if(data_list.size()<dataSystem.TotalCount){
					lvList.removeFooterView(foot);	lvList.addFooterView(foot);	
				}else{
					lvList.removeFooterView(foot);
				}
				
				if (dataAdapter == null) {				
					dataAdapter = new TrainingListAdapter(mActivity, data_list);
					dataAdapter.setShowTime(mShowTime);
					lvList.setAdapter(dataAdapter);
				} else {
					dataAdapter.notifyDataSetChanged();
				}
				
				if (data_list.size()>0){
					lvList.setVisibility(View.VISIBLE);
				}else{
					lvList.setVisibility(View.GONE);
				}		
					boolean isHistory=false;
					// GetData sent from the online path carries no obj, so isHistory stays false
					// there.
					if(msg.obj!=null){isHistory=(Boolean)msg.obj;}
					if(isHistory){
						Toast.makeText(mActivity, mActivity.getString(R.string.history_msg), Toast.LENGTH_SHORT).show();
					}
				
				llLoading.setVisibility(View.GONE);
				lvList.onRefreshComplete();											
				break;
			case Msg_LoadMore:
				// Appends the fetched page. For example, with TotalCount 45, pages of 20, 20 and 5
				// bring the size to 45 and the footer is removed.
				if(msg.obj!=null){data_list.addAll((List<DataItem>) msg.obj);}
				if(data_list.size()>=dataSystem.TotalCount){
					lvList.removeFooterView(foot);	
				}			
				dataAdapter.notifyDataSetChanged();
				break;
			case MSG_ViewAd:
				layoutAd2.setVisibility(View.VISIBLE);
				break;
			case Msg_Error:
				if(data_list.size()<=0){lvList.setVisibility(View.GONE);}
				Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				llLoading.setVisibility(View.GONE);
				lvList.onRefreshComplete();
				break;	
			case Msg_RefreshComment:
				if(dataAdapter != null){
					dataAdapter.notifyDataSetChanged(); 
				}
				break;
			}	
			// Runs after every case, including messages sent when the dialog was never shown.
			processDialog.dismiss();
		}
	};
	
	Runnable run_LoadMore=new Runnable() {
		@Override
		public void run() {
			try {							
				int areaID=sharePre.getInt("AREA_ID", 0);
				int pageID=0;
				ResultData data = dataSystem.getDataItemList(
						PID, SubClassID, areaID, pageSize, pageIndex+1, pageID);				
				if (data.isSucc()) {					
					List<DataItem> sub=(List<DataItem>) data.getData();				
					// The new items are passed through Msg_LoadMore, and the handler appends
					// them on the UI thread before telling the adapter to redraw.
					pageIndex+=1;
					Message msg=new Message();
					msg.obj=sub;
					msg.what=Msg_LoadMore;
					handler.sendMessage(msg);
				}else{
					handler.sendEmptyMessage(Msg_Error);
				}
							
			} catch (Exception e) {
				 e.printStackTrace(); 
			}finally{
				// Clears the flag even when the request throws, so load-more can be tried again.
				mLoadMore=false;
			}
		}		
	};
	
	Runnable refreshCommentCount=new Runnable() {
		
		@Override
		public void run() {
			try {
				// Builds a comma-separated id list; items 7 and 9 give "7,9" once the trailing
				// comma is stripped. With no items the method returns before any request.
				String pNos="";
				if(data_list!=null&&data_list.size()>0){
					for(int index=0;index<data_list.size();index++){
						pNos=pNos+data_list.get(index).getId()+",";
					}
				}
				if(pNos.trim().length()<1)return;if(pNos.endsWith(",")){pNos=pNos.substring(0, pNos.length()-1);}				
				ResultData rd=dataSystem.getCommentCountList(pNos);
				if(rd.isSucc()){
					Hashtable items=(Hashtable) rd.getData();	
					if(data_list!=null&&data_list.size()>0){
						for(int index=0;index<data_list.size();index++){
							DataItem item=data_list.get(index);
							// Counts are keyed by the id as a string; items missing from the
							// result keep their old count.
							Integer nNewComment=(Integer)items.get(String.valueOf(item.getId()));if(nNewComment==null){continue;}							
							item.setCommentCount(nNewComment);
						}	
					}
					handler.sendEmptyMessage(Msg_RefreshComment);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	};
	
	private void setList(final List<DataItem> list){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread via handler.post. Clearing and refilling keeps the same
				// list instance that the adapter already holds.
				if(data_list!=null){data_list.clear();data_list.addAll(list);}else{data_list=Collections.synchronizedList(list);}
			}
		});
	}
	
	private List<DataItem> getHistory(int dataID,int dataType){
		DatabaseManager db=new DatabaseManager(mActivity);
		// Reads the XML that SaveHistoryThread stored under the same id and type.
		String xml=db.getHistoryDataXml(dataID,dataType);
		return dataSystem.readXML(xml);		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();	
		// Each resume starts a new thread that refetches comment counts for the loaded items.
		refreshCommentCount();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void refreshCommentCount(){
		Thread tRefreshCommentCount=new Thread(refreshCommentCount);tRefreshCommentCount.start();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts from page 1, and run() replaces the list contents.
		pageIndex=1;
		Thread thread = new Thread(this);
		thread.start();		
	}
	
	/**
	 * Saves one response's XML together with the current time in milliseconds, off the UI thread.
	 */
	private class SaveHistoryThread extends Thread{
		private int dataID=0;
		private int dataType=0;
		private String dataXml="";
		
		public SaveHistoryThread(int dataID,int dataType,String xml){
			this.dataID=dataID;this.dataType=dataType;dataXml=xml;
		}
		
		@Override
		public void run() {
			try{				
				DatabaseManager db=new DatabaseManager(mActivity);
				db.saveHistory(dataID, dataType, dataXml, System.currentTimeMillis());
			}catch(Exception ee){ee.printStackTrace();}
		}	
	}
	
}
