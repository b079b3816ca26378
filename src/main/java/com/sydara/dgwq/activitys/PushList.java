/*
 * Shows the current user's pushed messages as a paged list, 20 rows per page. onCreate starts
 * run() on a worker thread to fetch page 1, and the handler builds the adapter and adds a "more"
 * footer while fewer rows than manPush.TotalCount are held. A footer click, or an idle scroll that
 * reaches the footer, runs run_LoadMore for the next page, and the handler appends that page.
 * Tapping a row or choosing the context item opens PushDetail for a result, and RESULT_OK marks
 * the remembered mCurrentItem read. A broadcast resets pageIndex and reloads from page 1. An
 * optional "pno" extra, from onCreate or onNewIntent, opens a detail directly.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.PushItem;
import com.sydara.dgwq.util.PushSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.PushListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushList extends Activity implements Runnable {

	private MyApp appState;
	private Button back,set,search;
	private TextView main_title; 
	private ListView lvList;
	private AlertDialog.Builder builder;
	private ProgressDialog processDialog;
	private String mainTitle;
	private String local;
	private Intent intent;
	private Bundle bundle;
	private int pid;
	private View foot;
	private PushListAdapter dataAdapter; //数据集适配器 
	private List<PushItem> data_list; //数据集
	private SharedPreferences sharePre;
	private final int GetData=0;
	private final int SetArea=1000;
	private final int Msg_LoadMore=2;
	private final int Msg_Error=10;
	private final int Msg_CloseSucc=3;
	private final int Msg_CloseFail=4;
	/**
	 * Request code passed by openItem and matched in onActivityResult.
	 */
	private final int RC_View=1;
	private DataReceiver dataReceiver;
	private RelativeLayout layoutAd2;
	private final static int MSG_ViewAd=100;
		
	private PushSystem manPush;
	/**
	 * Number of the last page fetched; for example, after two successful load-mores with pageSize
	 * 20 it is 3 and the list holds up to 60 rows.
	 */
	private int pageIndex=1; //第一页
	private int pageSize=20;
	private boolean mShowTime =false;
	/**
	 * Guards loading more so an idle scroll at the bottom or a footer click starts only one load at
	 * a time.
	 */
	private boolean mLoadMore=false; //是否正在加载更多
	private final int DetailMenuID = Menu.FIRST,
			CloseMenuID = Menu.FIRST + 1;
	
	private String mSearchKey = "";
	/**
	 * Row whose detail was opened last; onActivityResult sets its read flag when PushDetail
	 * returns RESULT_OK.
	 */
	private PushItem mCurrentItem = null;
	private LinearLayout llResult;
	/**
	 * -1 means no pending "pno"; a positive value waits for the first load so setCurrentItem can
	 * find its row, and it is then set to 0.
	 */
	private int mOpenPNo = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.push_list);
		TraceSystem.addTrace(this, "");
		appState = (MyApp)getApplicationContext();
		manPush=new PushSystem();
		sharePre =getSharedPreferences("WorkerRight", 0);
		
		dataReceiver = new DataReceiver();		  
		IntentFilter filter = new IntentFilter();
		// Any broadcast with this action makes DataReceiver reload the list from page 1.
		filter.addAction("BroadcastAction_RefreshSystemMessageList0");
	    registerReceiver(dataReceiver, filter); 
		
		llResult = (LinearLayout)findViewById(R.id.llResult);
		setScreenView();
		
		main_title = (TextView)findViewById(R.id.main_title);
		lvList = (ListView)findViewById(R.id.lvList);
		// Stays invisible until the first page is bound; the handler then shows or removes it
		// depending on whether any rows came back.
		lvList.setVisibility(View.INVISIBLE);
		this.registerForContextMenu(lvList);
		back = (Button)findViewById(R.id.back);
		set = (Button)findViewById(R.id.set);
		search = (Button)findViewById(R.id.search);
		// Inflated once and reused; the handler attaches it only while more rows remain on the
		// server.
		foot = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_more, null, false); //下一页视图		
		foot.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A null adapter means the first page is not bound yet, so no extra page can be
				// requested before it.
				if (dataAdapter!=null && !mLoadMore) {
					mLoadMore=true;
					processDialog.show();
					Thread thread=new Thread(run_LoadMore);
			        thread.start();	
				}
			}			
		});		
		
		intent = getIntent();
		bundle = intent.getExtras();
		
		if (bundle!=null)
		{
			// This can open the detail before the list is loaded, so mOpenPNo is kept for the
			// handler to match the row later.
			int openPNo = bundle.getInt("pno");
			if (openPNo > 0)
			{
				mOpenPNo = openPNo;
				openItem(mOpenPNo);
			}
		}
		
		// Starts empty so size checks in menus and the handler work before run() replaces it with
		// the fetched page.
		data_list = Collections.synchronizedList(new ArrayList<PushItem>()); //初始化数据集
		processDialog=new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		
		processDialog.show();
		
		Thread thread=new Thread(this);
        thread.start();
		
		set.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				intent = new Intent(PushList.this,Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		search.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				intent = new Intent(PushList.this,Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left,R.anim.hold);
			}});
		
		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,R.anim.left2right);
			}});
		
		lvList.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the adapter count belong to the footer, which has its own
				// click listener.
				if (position < dataAdapter.getCount()) {
					PushItem item = (PushItem) data_list.get(position);
					mCurrentItem = item;
					openItem(item);				
				}
			}			
		});	
		
		lvList.setOnScrollListener(new OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading on scroll is only attempted while the footer is attached, meaning more
				// rows remain, and the list has come to rest.
				if(lvList.getFooterViewsCount()>=1&&scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					// getCount includes the footer, so this holds when the footer row is on
					// screen; with 20 rows plus footer, count is 21 and the last index is 20.
					if (view.getLastVisiblePosition() == view.getCount()-1)
					{					
						if (!mLoadMore)
						{
							mLoadMore=true;
							Thread thread=new Thread(run_LoadMore);
					        thread.start();	
						}
					}
				}
				
			}});
	}
	
	private void setCurrentItem(int pno)
	{
		// Linear scan by message number; if nothing matches, mCurrentItem keeps its previous
		// value.
		if (data_list!=null&&data_list.size()>=1)
		{
			for (PushItem item : data_list)
			{
				if (item.getPno() == pno)
				{
					mCurrentItem = item;
					break;
				}
			}
		}
	}
	
	private void openItem(PushItem item)
	{
		openItem(item.getPno());
	}
	
	private void openItem(int pno)
	{
		bundle = new Bundle();
		bundle.putInt("pno", pno);
		intent = new Intent(PushList.this,PushDetail.class);
		intent.putExtras(bundle);
		// Started for a result so PushDetail's RESULT_OK reaches onActivityResult with RC_View.
		startActivityForResult(intent, RC_View);	
		
		overridePendingTransition(R.anim.right2left,R.anim.hold); 
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterContextMenuInfo m = (AdapterContextMenuInfo)menuInfo;
	    // Guards against a long press on the footer row, whose position equals the list size.
	    if (m.position < data_list.size()) {
        	PushItem item = data_list.get(m.position);	        
	        menu.setHeaderTitle("操作");
	        menu.add(0, DetailMenuID, 1, "查看详情");
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
	    if (menuInfo.position < data_list.size()) {
        	PushItem fItem = data_list.get(menuInfo.position);
        	mCurrentItem = fItem;
	        switch (item.getItemId()) 
	        {	        	
		        case DetailMenuID:
	        		openItem(fItem);
		        	break;
	        }	        
	    }
	    return super.onContextItemSelected(item);
	}
    	
	@Override
	public void run() { 
		try 
		{			
			int userPNo= appState.getPNo();
			ResultData data =manPush.getPushListPage(userPNo, pageSize, pageIndex);
			if(data.isSucc()==true)
		    {
		    	data_list = Collections.synchronizedList((List<PushItem>)data.getData()); //初始化数据集
		    	handler.sendEmptyMessage(GetData);
		    }
		    else {		    	
		    	data_list = Collections.synchronizedList(new ArrayList<PushItem>()); //初始化数据集
		    	handler.sendEmptyMessage(Msg_Error);
		    }					
		} 
		catch (Exception e) {
			e.printStackTrace(); 
		}
	}
	
	Runnable run_LoadMore=new Runnable(){
		@Override
		public void run() { 
			try 
			{							
				int userPNo= appState.getPNo();
				// Asks for the next page but advances pageIndex only on success, so a failed
				// attempt retries the same page.
				ResultData data =manPush.getPushListPage(userPNo, pageSize,pageIndex + 1);
				if(data.isSucc()==true)
			    {
			    	List<PushItem> sub_list = (List<PushItem>)data.getData();
			    	pageIndex++;
			    	handler.obtainMessage(Msg_LoadMore, sub_list).sendToTarget();
			    }
			    else {		    	
			    	handler.sendEmptyMessage(Msg_Error);
			    }					
			} 
			catch (Exception e) {
				e.printStackTrace(); 
			}
			finally
			{
				// Cleared whether the fetch succeeded or failed, so a later footer click or scroll
				// can try again.
				mLoadMore=false;
			}
		}};
			
	@Override	 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{			
		case RC_View:				
			switch (resultCode)
			{
			case RESULT_OK:
				// Null when a detail was opened from the "pno" extra and no loaded row matched it.
				if (mCurrentItem!=null)
				{
					mCurrentItem.setReadFlag(1);
					dataAdapter.notifyDataSetChanged();
				}
				break;
			}
			break;
		}	
	}
	
    private  Handler handler=new Handler(){
	    public void handleMessage(Message msg){
	    	switch(msg.what)
	    	 {		    	 	    	 
	    	    case GetData:	    	    	
	    	    	if(manPush.TotalCount<1)
	                {
	                	Toast.makeText(PushList.this, getText(R.string.msg_no_data), Toast.LENGTH_SHORT).show();
	                }
	            	// Footer example: with TotalCount 45, a first page of 20 adds it, 40 after one
	            	// load keeps it, and 45 after the next removes it.
	            	if(data_list.size()<manPush.TotalCount)
	                {	            	
	            		// Checked so a reload triggered by the broadcast does not attach the
	            		// footer twice.
	            		if (lvList.getFooterViewsCount()==0)
	            		{
	            			lvList.addFooterView(foot); //增加下一页
	            		}
	                }else
	                {
	                	lvList.removeFooterView(foot);
	                }	            		         	      
	            	
	            	// Every full load builds a new adapter over the replaced list; load-more
	            	// instead notifies the existing one.
	            	dataAdapter=new PushListAdapter (PushList.this,data_list);
	            	lvList.setAdapter(dataAdapter);	 
	            	if (data_list.size()>0)
	            	{
	            		lvList.setVisibility(View.VISIBLE);
	            		
	            		if (mOpenPNo > 0)
	            		{
	            			setCurrentItem(mOpenPNo);
	            			// Reset so later reloads do not reselect this row.
	            			mOpenPNo = 0;
	            		}
	            	}
	            	else
	            	{
	            		lvList.setVisibility(View.GONE);
	            	}
	            	break;
	    	    case Msg_LoadMore:
	    	    	// obj is the page list handed over by obtainMessage in run_LoadMore.
	    	    	data_list.addAll((List<PushItem>)msg.obj);
	    	    	if(data_list.size()>=manPush.TotalCount)
	                {	            	
	                	lvList.removeFooterView(foot); //删除下一页
	                }
	            	
                	dataAdapter.notifyDataSetChanged();
                	processDialog.dismiss();                	
					break;
	    	    case Msg_CloseSucc:
	    	    	dataAdapter.notifyDataSetChanged();
	            	processDialog.dismiss();	    	    	
	    	    	Toast.makeText(PushList.this,"设置成功",Toast.LENGTH_SHORT).show();
	    	    	break;
	    	    case Msg_CloseFail:
	    	    	processDialog.dismiss();
	            	Toast.makeText(PushList.this,"设置失败",Toast.LENGTH_SHORT).show();
	    	    	break;    	   
	    	    case Msg_Error:
        		  	if(data_list.size()<=0){
        		  	   lvList.setVisibility(View.GONE);
        		  	}
					Toast.makeText(PushList.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();	
              		break; 	    	    	 
	        }
	    	// Every message ends with this dismiss, which also covers GetData and Msg_Error, whose
	    	// cases have no dismiss of their own.
	    	processDialog.dismiss();
	    }
	};	

	@Override	 
    public boolean onKeyDown(int keyCode, KeyEvent msg) {    	
		   if(keyCode == KeyEvent.KEYCODE_BACK&& msg.getRepeatCount() == 0){
		   	finish();
			overridePendingTransition(0,R.anim.left2right);
		   }
    	return super.onKeyDown(keyCode, msg);
    }
    
    @Override    
    public void onConfigurationChanged(Configuration newConfig) { 
           super.onConfigurationChanged(newConfig);   
           // The background is re-picked on rotation.
           setScreenView();
    }
    
    private void setScreenView()
	{
		// A value of 1 from Util.ScreenOrient selects set_bg; any other value selects the
		// landscape variant.
		if (Util.ScreenOrient(this)==1)
		{
			llResult.setBackgroundResource(R.drawable.set_bg);
		}
		else
		{
			llResult.setBackgroundResource(R.drawable.set_bg_land);
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(dataReceiver);
		
	}	
	
	@Override  
    protected void onNewIntent(Intent intent) {  
         super.onNewIntent(intent); 
         Bundle b = intent.getExtras();
         if (b!=null)
 		{
 			int openPNo = b.getInt("pno");
 			if (openPNo > 0)
 			{
 				mOpenPNo = openPNo;
 				// The list is usually loaded by now, so the row is matched before opening, letting
 				// RESULT_OK mark it read.
 				setCurrentItem(mOpenPNo);
 				openItem(mOpenPNo);
 			}
 		} 
    } 
	
	/**
	 * Reloads the first page on a worker thread whenever the registered refresh action arrives.
	 */
	private class DataReceiver extends BroadcastReceiver { 
		  public void onReceive(Context context, Intent intent) {  		         		 
		         // Reset before the thread starts so run() fetches page 1 rather than the last
		         // page loaded.
		         pageIndex = 1;
		         Thread thread=new Thread(PushList.this);
			     thread.start();
		  }   
    
	}
}
