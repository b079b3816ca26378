/*
 * Shows a paged list of items for the category id passed in the launching intent. The first page
 * is fetched on a background thread, and later pages are fetched on demand. Each background thread
 * (run, run_LoadMore, refreshCommentCount) posts its result to the handler on the UI thread. The
 * handler builds the adapter, appends pages, adds or removes the "more" footer and dismisses the
 * progress dialog. A successful first fetch is saved to the local database, and that saved copy is
 * shown when a later first fetch fails. pageIndex and mLoadMore are shared between the UI thread
 * and the loader thread, and data_list is read by the comment-count thread on every resume.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.DataItem;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.NewsListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The run() method of this class is the first-page fetch, started on its own thread from onCreate.
 */
public class NewsList extends Activity implements Runnable{
	private static final int MSG_ViewAd=100;
	
	
	private int pid;
	private String local;
	private String mainTitle;
	private Intent intent;
	private Bundle bundle;
	private TextView main_title;
	private TextView path;
	private ListView lvList;
	private DataItemSystem dataSystem;
	private List<DataItem> data_list;
	private NewsListAdapter dataAdapter;
	private AlertDialog.Builder builder; // 多地区对话框
	private Button back;
	private Button set;
	private View foot;
	private SharedPreferences sharePre;
	private MyApp appState;
	private final int GetData = 0;
	private final int SetArea = 1000;
	private final int Msg_LoadMore = 2;
	private final int Msg_Error = 10;
	private final int Msg_RefreshComment = 101;
	/**
	 * This is the last page loaded successfully. run_LoadMore requests pageIndex + 1 and
	 * increments it only on success, so a failed load retries the same page.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	private Button search;
	private boolean mShowTime = false;
	private RelativeLayout layoutAd2;
	
	private LinearLayout llResult;
	private LinearLayout llTitle;
	
	/**
	 * Set to true on the UI thread before run_LoadMore starts, and cleared in that runnable's
	 * finally block.
	 */
	private boolean mLoadMore = false;
	
	private ProgressDialog processDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.news_list);
        
        TraceSystem.addTrace(this, "");
        
        sharePre = getSharedPreferences("WorkerRight", 0);
        
        // These two layouts must be looked up before setScreenView runs below, because it sets
        // their backgrounds.
        llResult = (LinearLayout) this.findViewById(R.id.llResult);
		llTitle = (LinearLayout) this.findViewById(R.id.llTitle);
        
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		
		// The handler dismisses this dialog after handling any message, so it stays up until the
		// first fetch reports back.
		processDialog.show();
		
		setScreenView();
		
		main_title = (TextView) this.findViewById(R.id.main_title);
		path = (TextView) this.findViewById(R.id.path);
		
		lvList = (ListView) this.findViewById(R.id.lvList);
		lvList.setVisibility(View.INVISIBLE);
		
		back = (Button) this.findViewById(R.id.back);
		set = (Button) this.findViewById(R.id.set);
		search = (Button) this.findViewById(R.id.search);
		
		// The footer is inflated once and reused; it is added or removed as a list footer
		// depending on whether loaded items are fewer than TotalCount.
		foot = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_more, null, false);
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dataAdapter stays null until the first GetData message, so footer clicks before
				// the first page arrives do nothing.
				if(null!=dataAdapter && !mLoadMore){
					mLoadMore = true;
					
					processDialog.show();
					
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}
		});
		
		intent = getIntent();
		bundle = intent.getExtras();
		// The extras must carry mainTitle, because trim() is called on it directly.
		pid = bundle.getInt("pid");
		local = bundle.getString("local");
		mainTitle = bundle.getString("mainTitle").trim();
		mShowTime = bundle.getBoolean("ShowTime", false);
		main_title.setText(mainTitle);
		
		dataSystem = new DataItemSystem();
		// Created synchronized because the comment-count thread reads it while the UI thread uses
		// and appends to it.
		data_list = Collections.synchronizedList(new ArrayList<DataItem>());
		
		// This runs this activity's run() method off the UI thread.
		Thread thread = new Thread(this);
		thread.start();
		
		path.setText("分类:"+local);
		
		set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(NewsList.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				intent = new Intent(NewsList.this, NewsSearch.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
				
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		
		
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Removing the footer before adding it keeps it from being attached twice. For
				// example, with 20 of 45 items loaded, a missing footer is put back.
				if(lvList.getFooterViewsCount()<1){
					if(data_list.size()<dataSystem.TotalCount){
						lvList.removeFooterView(foot);
						lvList.addFooterView(foot);
					}
				}else{
					// The next page loads when scrolling stops with the last row visible. Unlike
					// the click paths, this path does not show the progress dialog.
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1){
						// mLoadMore blocks a second load while one runs; the footer click and
						// item click paths check and set it too.
						if (!mLoadMore)
						{
							mLoadMore = true;
							Thread thread = new Thread(run_LoadMore);
							thread.start();
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	public void run() {
		try{
			// Area 0 is used when no AREA_ID has been stored in the WorkerRight preferences.
			int areaID = sharePre.getInt("AREA_ID", 0);
			
			int dataSubClass = 0;
			int userFromPNO = 0;
			
			ResultData data = dataSystem.getDataItemList(pid, dataSubClass, areaID,	pageSize, pageIndex, userFromPNO);
			if(data.isSucc()){
				// The list field is replaced by the fetched page, so the handler's GetData case
				// builds its adapter over this new list.
				data_list = Collections.synchronizedList((List<DataItem>)data.getData());
				// The raw XML is saved under type 2000 on its own thread; getHistory(pid, 2000)
				// reads that same key back when a later fetch fails.
				SaveHistoryThread tSave = new SaveHistoryThread(pid, 2000, data.getXml());
				tSave.start();
				handler.sendEmptyMessage(GetData);
			}else{
				data_list = Collections.synchronizedList(getHistory(pid, 2000));
				// Saved history is shown only if it holds more than one item. With zero or one
				// item, the list is emptied and an error message is posted instead.
				if(null!=data_list&&data_list.size()>1){
					
					Message msg = new Message();
					// A Boolean true in obj tells the handler to show the history toast.
					msg.obj = true;
					msg.what = GetData;
					handler.sendMessage(msg);
					
				}else{
					data_list = Collections.synchronizedList(new ArrayList<DataItem>());
					
	        		Message msg = new Message();
	        		msg.obj = data.getExceptionMessage();
	        		msg.what = Msg_Error;
	        		handler.sendMessage(msg);
				}
			}
		}catch(Exception ee){
			ee.printStackTrace();
			// An exception posts Msg_Error with no obj, so only the generic network-error toast
			// appears.
			handler.sendEmptyMessage(Msg_Error);
		}
	}
	
	private List<DataItem> getHistory(int dataID,int dataType){
		DatabaseManager db = new DatabaseManager(NewsList.this);
		// This loads the stored XML for the id and type, and readXML parses it with the same
		// reader used for fetched data.
		String xml = db.getHistoryDataXml(dataID, dataType);
		return dataSystem.readXML(xml);
	}
	
	/**
	 * Writes the fetched XML to the database off the UI thread; any failure is only printed.
	 */
	private class SaveHistoryThread extends Thread{
		private int dataID;
		private int dataType;
		private String dataXml;
		
		public SaveHistoryThread(int dataID,int dataType,String dataXml){
			this.dataID = dataID;
			this.dataType = dataType;
			this.dataXml = dataXml;
		}
		
		@Override
		public void run(){
			try{
				DatabaseManager db = new DatabaseManager(NewsList.this);
				db.saveHistory(dataID, dataType, dataXml, System.currentTimeMillis());
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	}

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GetData:
            	
            	// The footer is added before setAdapter so the list includes it. For example, with
            	// 20 of 45 loaded it is added, and with 45 of 45 it is removed.
            	if(data_list.size()<dataSystem.TotalCount){
            		// 添加分页页脚
            		lvList.addFooterView(foot);
            	} else {
            		lvList.removeFooterView(foot);
            	}
            	
            	// A new adapter is built for each GetData message, wrapping whichever list run()
            	// last assigned.
            	dataAdapter = new NewsListAdapter(NewsList.this, data_list);
            	dataAdapter.setShowTime(mShowTime);
            	lvList.setAdapter(dataAdapter);
            	if(data_list.size()>0){
            		lvList.setVisibility(View.VISIBLE);
            	}else{
            		lvList.setVisibility(View.GONE);
            	}
            	
            	lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, 
                            int position, long id) {
                    
                    	// Positions at or past the adapter's item count belong to the footer row.
                    	// For example, with 20 items, position 20 is the footer.
                    	if(position >= dataAdapter.getCount()){
                    		if(lvList.getFooterViewsCount()>0 && !mLoadMore){
                    			mLoadMore = true;
                    			processDialog.show();
                    			Thread thread = new Thread(run_LoadMore);
        						thread.start();
        						
        						foot.clearFocus();
                    		}
                    	}else{
                    		
                    		// Any item row opens DataContent with the item's id and type id,
                    		// flagged to show time and as news.
                    		DataItem item = dataAdapter.getSelectedItem(position);
                    		int type = item.getTypeid();
                    		
                    		Bundle bundle = new Bundle();
            				bundle.putInt("id", item.getId());
            				bundle.putInt("dataType", type);
            				bundle.putBoolean("ShowTime", true);
            				bundle.putBoolean("isNews", true);
            				Intent intent = new Intent(NewsList.this, DataContent.class);
            				intent.putExtras(bundle);
            				startActivity(intent);
            				overridePendingTransition(R.anim.right2left,R.anim.hold);
                    	}
                    	
                    }
                });
            	
            	boolean isHistory = false;
            	// obj is null for a live fetch and Boolean true when history was loaded.
            	if(null!=msg.obj){
            		isHistory = (Boolean)msg.obj;
            	}
            	
            	if(isHistory){
            		Toast.makeText(NewsList.this, getString(R.string.history_msg), Toast.LENGTH_SHORT).show();
            	}
                
            	break;
            case Msg_LoadMore:
            	// Each loaded page is appended here. For example, 40 of 45 plus 5 more reaches
            	// TotalCount, so the footer is removed.
            	data_list.addAll((List<DataItem>)msg.obj);
            	if(data_list.size()>=dataSystem.TotalCount){
            		lvList.removeFooterView(foot);
            	}
            	dataAdapter.notifyDataSetChanged();
                break;
            case SetArea:
            	
            	if(builder != null){
        			AlertDialog dialog = builder.create();  
                	dialog.show();
                }else{
                	Toast.makeText(NewsList.this, "没有地区数据", Toast.LENGTH_SHORT).show();
                };
            	
            	break;
            case Msg_Error:
            	// The list is hidden only when nothing is loaded; already shown items stay visible
            	// after a failed page load.
            	if(data_list.size()<=0){
            		lvList.setVisibility(View.GONE);
            	}
            	
            	Toast.makeText(NewsList.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            	break;
            case MSG_ViewAd:
            	layoutAd2.setVisibility(View.VISIBLE);
            	break;
            case Msg_RefreshComment:
            	if(null!=dataAdapter){
            		dataAdapter.notifyDataSetChanged();
            	}
            	break;
            }
            
            // The dialog is dismissed after every message, including comment-count refreshes.
            processDialog.dismiss();
    	}
    };
    
    Runnable run_LoadMore = new Runnable() {
		@Override
		public void run() {
			try{
				int areaID = sharePre.getInt("AREA_ID", 0);
				
				int dataSubClass = 0;
				int userFromPNO = 0;
				
				// This asks for the page after the last one loaded, with the same filters as the
				// first fetch.
				ResultData data = dataSystem.getDataItemList(pid, dataSubClass, areaID,	pageSize, pageIndex + 1, userFromPNO);
				if(data.isSucc()){
					List<DataItem> items = (List<DataItem>)data.getData();
					pageIndex += 1;
					Message msg = new Message();
					msg.obj = items;
					msg.what = Msg_LoadMore;
					handler.sendMessage(msg);
				}else{
					// On failure pageIndex is not advanced, so the next trigger requests the same
					// page again.
					handler.sendEmptyMessage(Msg_Error);
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
			finally
			{
				// Clearing the flag in finally allows another load attempt even after an
				// exception.
				mLoadMore = false;
			}
		}
	};
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	setScreenView();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first key event of a back press finishes the activity, using the same exit
    	// animation as the back button.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
    		finish();
    		overridePendingTransition(0, R.anim.left2right);
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    private void setScreenView(){
    	// A return value of 1 picks the sub_bg backgrounds; any other value picks the landscape
    	// backgrounds.
    	if(Util.ScreenOrient(this)==1){
			llResult.setBackgroundResource(R.drawable.sub_bg_main);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);
		}else{
			llResult.setBackgroundResource(R.drawable.set_bg_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// This also runs on the first resume right after onCreate, when data_list may still be
    	// empty; the runnable then returns early.
    	refreshCommentCount();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    private void refreshCommentCount(){
    	Thread tRefreshCommentCount = new Thread(refreshCommentCount);
    	tRefreshCommentCount.start();
    }
    
    Runnable refreshCommentCount = new Runnable(){
		@Override
		public void run() {
			try
			{
				// The ids are joined into a comma list. For example, ids 5 and 9 give "5,9," and
				// the trailing comma is stripped to "5,9".
				String pNos = "";
				if (data_list != null && data_list.size() > 0)
				{
					for (int i = 0; i < data_list.size(); i++)
					{
						pNos += data_list.get(i).getId() + ",";
					}
				}
				// With no items there is nothing to ask for, so no request is made and no message
				// is posted.
				if (pNos.trim().length() < 1)
				{
					return;
				}
				if (pNos.endsWith(","))
				{
					pNos = pNos.substring(0, pNos.length() - 1);
				}
				
				ResultData rd = dataSystem.getCommentCountList(pNos);
				if (rd.isSucc() == true)
				{
					// The table is keyed by the id as a string with Integer counts; items missing
					// from it keep their current count.
					Hashtable items = (Hashtable)rd.getData();
					if (data_list != null && data_list.size() > 0)
					{
						for (int i = 0; i < data_list.size(); i++)
						{
							DataItem item = data_list.get(i);
							Integer nNewComment = (Integer)items.get(String.valueOf(item.getId()));
							if (nNewComment != null)
							{
								item.setCommentCount(nNewComment);
							}
						}
					}
					// The handler redraws the list with the updated counts and also dismisses the
					// progress dialog.
					handler.sendEmptyMessage(Msg_RefreshComment);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    };
}
