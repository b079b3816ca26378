/*
 * Shows one page-by-page list of data items for the category id passed in the launching intent,
 * and opens the item detail screen when a row is tapped. onCreate starts a worker thread (this
 * Activity's run) for the first page, falling back to cached XML when the request fails.
 * Background results come back through handler, which builds or extends the adapter. More pages
 * load from a footer tap or an idle scroll to the end. The pageIndex and mLoadMore fields are
 * shared between these paths and the loader thread.
 */
package com.sydara.dgwq.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.sydara.dgwq.util.DataItem;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.DataListAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
@SuppressWarnings("deprecation")
public class DataList extends Activity implements Runnable {

	/**
	 * Message codes for handler's switch; RC_Ask is a request code for onActivityResult, not a
	 * message code.
	 */
	private static final int MSG_ViewAd= 100;
	private final int GetData = 0;
	private final int SetArea= 1000;
	private final int Msg_LoadMore= 2;
	private final int Msg_Error= 10;
	private final int RC_Ask = 2;
	
	private MyApp appState;
	private SharedPreferences sharePre;
	private AlertDialog.Builder builder;
	
	/**
	 * Category id from the intent; it is sent with each list request and also keys the history
	 * cache.
	 */
	private int pid;
	private String local;
	private String mainTitle;
	/**
	 * Number of the last page loaded; the first load asks for it directly and load-more asks for
	 * pageIndex + 1.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	private boolean mShowTime = false;	//是否显示时间
	
	private Intent intent;
	private Bundle bundle;
	private ListView lvList;
	private LinearLayout llResult;
	
	private DataItemSystem dataSystem;
	private List<DataItem> data_list;
	private DataListAdapter dataAdapter;
	
	private Button back;
	private Button set;
	private Button search;
	private TextView main_title;
	private TextView path;
	private LinearLayout llTitle;
	private LinearLayout llLoading;
	
	private LinearLayout llAsk;
	
	/**
	 * Runs on the UI thread and gets every result the worker threads produce; after any case it
	 * dismisses the progress dialog and hides the loading panel.
	 */
	private Handler handler =new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what)
			{
			// First page, either live or from history; the footer stays only while fewer items are
			// shown than the server's TotalCount.
			case GetData:
				if(data_list.size()<dataSystem.TotalCount)
					lvList.addFooterView(foot);
				else
					lvList.removeFooterView(foot);
				
				// A new adapter is built because run() replaced data_list with a new list; the
				// footer is added or removed before setAdapter so the list wraps the adapter with
				// it.
				dataAdapter = new DataListAdapter(DataList.this, data_list);
				dataAdapter.setShowTime(mShowTime);
				lvList.setAdapter(dataAdapter);
				if(data_list.size()>0)
					lvList.setVisibility(View.VISIBLE);
				else
					lvList.setVisibility(View.GONE);
				
		    	lvList.setOnItemClickListener(new OnItemClickListener(){
		    		public void onItemClick(
							AdapterView<?> arg0,	//The AdapterView where the click happened 
							View arg1,				//The view within the AdapterView that was clicked (this will be a view provided by the adapter)
							int arg2,				//The position of the view in the adapter.
							long arg3				//The row of the item that was clicked.
				  ) {
		    		// With no header views the footer sits at position getCount(), so any position
		    		// at or past it means the "more" row was tapped.
		    		if(arg2 >= dataAdapter.getCount())
		    		{
		    			if(lvList.getFooterViewsCount()>0 && !mLoadMore)
		    			{
		    				mLoadMore = true;
		    				processDialog.show();
							Thread thread = new Thread(run_LoadMore);
							thread.start();
							foot.clearFocus();
		    			}
		    		}
		    		else
		    		{
		    			// Passes the item's id, type and the time flag on to DataContent.
		    			DataItem item = dataAdapter.getSelectedItem(arg2);
						int typeId = item.getTypeid();
						Bundle bundle = new Bundle();
						bundle.putInt("id", item.getId());
						bundle.putInt("dataType", typeId);
						bundle.putBoolean("ShowTime", mShowTime);
						Intent intent= new Intent(DataList.this, DataContent.class);
						intent.putExtras(bundle);
						startActivity(intent);
						
		    			overridePendingTransition(R.anim.right2left, R.anim.hold);
		    		}
		   		}
				});
				
				// msg.obj is true only when run() fell back to cached history, which triggers the
				// history toast.
				boolean isHistory = false;
				if(msg.obj != null)
					isHistory = (Boolean)msg.obj;
				
				if(isHistory)
					Toast.makeText(DataList.this, getString(R.string.history_msg), Toast.LENGTH_SHORT).show();
				break;
			case MSG_ViewAd:
				layoutAd2.setVisibility(View.VISIBLE);
				break;
			// Appends the next page to the list the adapter already holds, then drops the footer
			// once all TotalCount items are present.
			case Msg_LoadMore:
				if(msg.obj != null)
					data_list.addAll((List<DataItem>)msg.obj);
				if(data_list.size() >= dataSystem.TotalCount)
					lvList.removeFooterView(foot);
				
				dataAdapter.notifyDataSetChanged();
				break;
			// The list is hidden only if nothing has loaded yet; rows already shown stay visible.
			case Msg_Error:
				if(data_list.size() <= 0)
					lvList.setVisibility(View.GONE);
				Toast.makeText(DataList.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			// Shows the area dialog when a builder exists, otherwise a short toast.
			case SetArea:
				if(builder != null)
				{
					AlertDialog dialog=builder.create();  
					dialog.show();
				}
				else
					Toast.makeText(DataList.this, "没有地区数据", Toast.LENGTH_SHORT).show();
				break;
			}
			
			processDialog.dismiss();
			llLoading.setVisibility(View.GONE);
		}
	};
	private ProgressDialog processDialog;
	
	private RelativeLayout layoutAd2;
	
	private View foot;

	/**
	 * Views must be found before setScreenView, which sets backgrounds on llResult and llTitle.
	 * The first load starts after processDialog exists, because handler dismisses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_list);

		// Holds the AREA_ID that both loaders send with each request; 0 is used when it is unset.
		sharePre= getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);
		
		llResult= (LinearLayout)findViewById(R.id.llResult);
		llTitle = (LinearLayout)findViewById(R.id.llTitle);
		llLoading = (LinearLayout)findViewById(R.id.llLoading);
				
		setScreenView();
		
		main_title = (TextView)findViewById(R.id.main_title);
		path = (TextView)findViewById(R.id.path);
		lvList = (ListView)findViewById(R.id.lvList);
		back = (Button)findViewById(R.id.back);
		set = (Button)findViewById(R.id.set);
		search = (Button)findViewById(R.id.search);
		llAsk = (LinearLayout)findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(DataList.this, AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		// The "more" footer is inflated once and reused, so addFooterView and removeFooterView in
		// handler always deal with the same view.
		LayoutInflater lInflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE); 
		foot = lInflater.inflate(R.layout.list_more, null, false);
		foot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dataAdapter != null && !mLoadMore)
				{
					mLoadMore = true;
					processDialog.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}
		});
		
		// The intent extras must contain pid and mainTitle; local defaults to empty and ShowTime
		// to false.
		intent = getIntent();
		bundle = intent.getExtras();
		pid = bundle.getInt("pid");
		local = bundle.getString("local");
		if(local == null)
			local = "";
		mainTitle = bundle.getString("mainTitle").trim();
		mShowTime = bundle.getBoolean("ShowTime", false);
		
		main_title.setText(mainTitle);
		
		TraceSystem.addTrace(DataList.this, String.valueOf(pid));
		
		dataSystem = new DataItemSystem();
		data_list= new ArrayList<DataItem>();
		
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		llLoading.setVisibility(View.VISIBLE);
		// Network work runs off the UI thread; results come back only through handler.
		Thread thread = new Thread(this);
		thread.start();
		
		// The category path bar is shown only when a non-empty local name was passed.
		if(local.length() > 0)
		{
			path.setText("分类:"+local);
			llTitle.setVisibility(View.VISIBLE);
		}
		else
			llTitle.setVisibility(View.GONE);
		
		set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(DataList.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(DataList.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		
		// A scroll-triggered load starts without showing processDialog, unlike a footer tap.
		lvList.setOnScrollListener(new OnScrollListener() {  
			   
            @Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                // 当不滚动时  
            	if(lvList.getFooterViewsCount() < 1)
    			{
            		return;
    			}
    			
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {   
                	
                    // The last position is the footer row, so this fires only when the footer is
                    // fully scrolled into view.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1))         
                    {  
                    	// mLoadMore keeps one scroll-triggered load running at a time;
                    	// run_LoadMore clears it in finally. Footer taps check and set it too.
                    	if(!mLoadMore)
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
	
	/**
	 * Guards against overlapping load-more requests; it is set on the UI thread before a loader
	 * starts and cleared by that loader's finally block.
	 */
	private boolean mLoadMore = false;
	
	/**
	 * Fetches the page after pageIndex. For example, after the first page (pageIndex 1) it
	 * requests page 2, and on success pageIndex becomes 2. If an exception is thrown, no message
	 * is sent, so the list and footer stay unchanged.
	 */
	Runnable run_LoadMore = new Runnable()
	{
		public void run() 
		{
			try
			{
				int areaid = sharePre.getInt("AREA_ID", 0);
				int subClass = 0;
				int userPNo = 0;
				// subClass and userPNo are always sent as 0 here.
				ResultData data = dataSystem.getDataItemList(pid, subClass, areaid, pageSize, pageIndex + 1, userPNo);
				if(data.isSucc())
				{
					List<DataItem> sub = (List<DataItem>)data.getData();
					// Hands the page to the UI thread to append, and pageIndex only
					// advances on success, so a failed page is retried with the same number next
					// time.
					++ pageIndex;
					handler.sendMessage(handler.obtainMessage(Msg_LoadMore, sub));
				}
				else
					handler.sendEmptyMessage(Msg_Error);
			}catch(Exception e){
				e.printStackTrace();
			}
			finally
			{
				mLoadMore = false;
			}
		}
	};
	
	/**
	 * Loads the first page. On success it replaces data_list and caches the raw XML under (pid,
	 * 2000). On failure it shows cached history instead.
	 */
	@Override
	public void run()
	{
		try
		{
			int areaid = sharePre.getInt("AREA_ID", 0);
			int subClass = 0;
			int userPNo = 0;
			ResultData data = dataSystem.getDataItemList(pid, subClass, areaid, pageSize, pageIndex, userPNo);
			if(data.isSucc())
			{
				// This assignment happens before GetData is sent, so the handler reads the new
				// list.
				data_list= (List<DataItem>)data.getData();
				handler.sendEmptyMessage(GetData);
				
				// Saving runs on its own thread so that the GetData message is not delayed by the
				// database write.
				SaveHistoryThread tSave = new SaveHistoryThread(pid, 2000, data.getXml());
				tSave.start();
			}
			else
			{
				data_list = getHistory(pid, 2000);
				// Cached history with zero or one item counts as no data: the list is emptied and
				// Msg_Error is sent. The exception message attached to it is not read by handler.
				if(data_list == null || data_list.size() <= 1)
				{
					data_list= new ArrayList<DataItem>();
					Message msg = new Message();
					msg.obj = data.getExceptionMessage();
					msg.what = Msg_Error;
					handler.sendMessage(msg);
				}
				else
				{
					Message msg = new Message();
					msg.obj = true;
					msg.what = GetData;
					handler.sendMessage(msg);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the stored XML for this id and type and parses it with the same reader as live data.
	 */
	private List<DataItem> getHistory(int dataID, int dataType)
	{
		DatabaseManager db = new DatabaseManager(DataList.this);
		String strXml = db.getHistoryDataXml(dataID, dataType);
		return dataSystem.readXML(strXml);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}
	
	/**
	 * Back without key repeat finishes with the slide-out animation; the event still goes on to
	 * super.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	finish();
			overridePendingTransition(0, R.anim.left2right);
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Chooses portrait or landscape backgrounds; it is called again from onConfigurationChanged,
	 * so the background follows rotation without rebuilding the list.
	 */
	private void setScreenView()
	{
		if (Util.ScreenOrient(DataList.this) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			llResult.setBackgroundResource(R.drawable.sub_bg_main);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);
		}
		else
		{
			llResult.setBackgroundResource(R.drawable.set_bg_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
		}
	}
	
	/**
	 * Writes one downloaded XML page into the history database off the UI thread; errors are only
	 * printed.
	 */
	private class SaveHistoryThread extends Thread
	{
		private int dataID; 
		private int dataType; 
		private String dataXml;
		
		public SaveHistoryThread(int dataID,int dataType, String dataXml)
		{
			this.dataID = dataID;
			this.dataType = dataType;
			this.dataXml = dataXml;
		}
		
		public void run()
		{
			try
			{
				DatabaseManager db = new DatabaseManager(DataList.this);
				// The current time is stored with the XML for each saved page.
				db.saveHistory(dataID,dataType, dataXml, System.currentTimeMillis());
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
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
	
	/**
	 * On a successful RC_Ask result, forwards the returned typeID and typeName to AskLawyerMain;
	 * any other result, or a result without extras, is ignored.
	 */
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == RC_Ask && resultCode == Activity.RESULT_OK)
		{
			bundle = data.getExtras();
			if (bundle != null){
				String typeName = bundle.getString("typeName");
				int typeID = bundle.getInt("typeID");
				
				Intent iAsk = new Intent(this, AskLawyerMain.class);
				Bundle b = new Bundle();
				b.putInt("typeID", typeID);
				b.putString("typeName", typeName);
				iAsk.putExtras(b);
				startActivity(iAsk);
			}
		}
    }
	
}
