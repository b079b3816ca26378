/*
 * Shows a paged list of lawyers from LawyerSystem.searchLawyer using an empty search key. onCreate
 * starts a thread on the activity's own run, which fetches page 1 of 20 and replaces data_list;
 * the GetData message then binds a fresh adapter and attaches a "more" footer while fewer rows are
 * loaded than manLawyer.TotalCount. Later pages come from run_LoadMore, started by tapping the
 * footer or by scrolling to rest on the last row, and are appended in Msg_LoadMore; mLoadMore
 * stops a second load from starting while one runs. Tapping a row or picking the context-menu
 * entry opens LawyerDetail with that row's License.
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
import com.sydara.dgwq.util.LawyerItem;
import com.sydara.dgwq.util.LawyerSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.LawyerListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LawyerList extends Activity implements Runnable
{
	private MyApp appState; 
	private Button back;

	private TextView main_title ;
	private RelativeLayout layoutAd2 ;
	private ListView lvList ;
	/**
	 * Replaced by run on the worker thread, then appended to by the handler as later pages arrive;
	 * the adapter reads it.
	 */
	private List<LawyerItem> data_list ;
	private LawyerListAdapter dataAdapter ;
	private String local ;
	private int pid ;
	private LawyerSystem manLawyer;
	private final int GetData = 0 ;
	private final int SetArea = 1000 ;
	private final int Msg_LoadMore = 2 ;
	private final int Msg_Error = 10 ;
	private final int Msg_CloseSucc = 3 ;
	private final int Msg_CloseFail = 4 ;
	private static final int MSG_ViewAd = 100 ;
	private final int RC_View = 1;
	/**
	 * Number of the last page loaded, starting at 1; run_LoadMore asks for pageIndex + 1.
	 */
	private int pageIndex=1;
	private int pageSize=20;
	private boolean mShowTime=false;
	/*是否正在加载更多数据*/
	private boolean mLoadMore=false;;

	private Intent intent ;
	private Bundle bundle ;
	private ProgressDialog processDialog;
	private AlertDialog.Builder builder;

	private final int DetailMenuID = Menu.FIRST;
	private final int CloseMenuID = Menu.FIRST + 1 ;
	/**
	 * Never changed here, so every search is sent with an empty key.
	 */
	private String mSearchKey = "";
	private String mainTitle ;
	/**
	 * Inflated once and attached to the list only while more rows remain on the server.
	 */
	private View foot ;
	private LinearLayout llJoin,llResult ;
	
	private SharedPreferences sharePre ;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lawyer_list);
		
		TraceSystem.addTrace(this, "");

		appState = ((MyApp)getApplicationContext());
		manLawyer = new LawyerSystem();
		sharePre = this.getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);
		llResult = (LinearLayout)findViewById(R.id.llResult);
		llJoin = (LinearLayout)findViewById(R.id.llJoin);
		
		setScreenView();
		
		main_title = (TextView)findViewById(R.id.main_title);
		
		lvList = (ListView)findViewById(R.id.lvList);
		// Hidden until the first GetData or Msg_Error decides whether to show it.
		lvList.setVisibility(View.INVISIBLE);
		// Registration makes long presses on rows call onCreateContextMenu.
		registerForContextMenu(lvList); //长按菜单响应函数注册到lvList上
		
		back = (Button)findViewById(R.id.back);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		// Inflated without a parent; the handler adds it as a list footer when needed.
		foot = inflater.inflate(R.layout.list_more, null, false);      
		
		foot.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				// dataAdapter is null until the first page is bound, so earlier taps do nothing;
				// setting mLoadMore on the UI thread before the thread starts blocks a second tap
				// from starting another load.
				if(dataAdapter!=null && !mLoadMore){
					mLoadMore=true;
					processDialog.show();
					
					Thread thread = new Thread(run_LoadMore);  
					thread.start();
				}
			}
		});
		
		intent = getIntent();
		bundle = intent.getExtras(); 
		   
		// Wrapped as a synchronized list because it is shared between the worker threads and the
		// UI thread, which reads it through the adapter.
		data_list = Collections.synchronizedList(new ArrayList<LawyerItem>());
		
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		
		// Dismissed at the end of every handler message, including the first GetData.
		processDialog.show();
		
		// The activity itself is the Runnable, so this thread runs run below.
		Thread thread = new Thread(this);  
		thread.start();
		
		llJoin.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				intent = new Intent(LawyerList.this,LawyerEdit.class);
				startActivity(intent);
				
				overridePendingTransition( R.anim.right2left, R.anim.hold);
			}
		});
		
		back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				finish();
				overridePendingTransition( 0, R.anim.left2right);
			}
		});

		lvList.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) 
			{
				// The footer occupies the position equal to the adapter count; with 20 rows it is
				// position 20, which fails 20 < 20 and is left to its own click listener.
				if(position < dataAdapter.getCount())
				{
					LawyerItem item = (LawyerItem)data_list.get(position);
					openItem(item);
				}
			}
		 });
		
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {        
	           
            public void onScrollStateChanged(AbsListView view, int scrollState) {      
                // Auto-loading happens only while the footer is attached, that is, while more
                // pages remain.
                if(lvList.getFooterViewsCount() >= 1) {                
                    // getCount includes the footer, so with 20 rows the count is 21 and the
                    // trigger is last visible position 20.
                    if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition()==view.getCount()-1 &&!mLoadMore) {    
                        mLoadMore=true;

                        Thread thread = new Thread(run_LoadMore);  
                        thread.start();
                    }   
                }        
            }   
           
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {      }  
        }); 
	}
	
	/**
	 * Only License is passed, so LawyerDetail always takes its license branch for rows opened from
	 * here.
	 */
	private void openItem(LawyerItem item){
		bundle = new Bundle();
		bundle.putString("License", item.getLicense());
		
		intent = new Intent(LawyerList.this,LawyerDetail.class);
    	intent.putExtras(bundle);
		startActivity(intent);
		
		overridePendingTransition( R.anim.right2left, R.anim.hold);
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo m = (AdapterContextMenuInfo)menuInfo;//得到当前选择的ContextMenu 的记录对象
		
		// A long press on the footer has position equal to the list size and gets no menu.
		if (m.position < data_list.size())
		{
			LawyerItem item = (LawyerItem)data_list.get(m.position);
			menu.setHeaderTitle("操作");//long click时弹出的context menu 的标题
			menu.add(0, DetailMenuID, 1, "查看详情");
		}
	}
	
	//context menu 选择时调用此方法
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();//得到当前选择的记录对象
		if (menuInfo.position < data_list.size())
		{
			LawyerItem fItem = (LawyerItem)data_list.get(menuInfo.position);
			
			switch (item.getItemId()) {
			case DetailMenuID:
				openItem(fItem);
				
				break;
			
			}
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * First-page fetch; on failure an empty list is installed so the handler's size checks still
	 * have a list to read.
	 */
	public void run() 
	{
		try{
			ResultData data = manLawyer.searchLawyer(mSearchKey,pageSize, pageIndex);
			if(data.isSucc()){
				data_list = Collections.synchronizedList((List<LawyerItem>) data.getData());
				handler.sendEmptyMessage(GetData);
			}
			else {
				data_list = Collections.synchronizedList(new ArrayList<LawyerItem>());
				handler.sendEmptyMessage(Msg_Error);
			}
		}catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Every branch falls through to the dismiss at the end, so the dialog closes whatever message
	 * arrives.
	 */
	private Handler handler = new Handler()  
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case GetData://数据获取完成
				// Example: TotalCount 45 with 20 loaded attaches the footer; TotalCount 12 with 12
				// loaded removes it. The footer is added before setAdapter, the order older
				// ListView versions require.
				if (data_list.size() < manLawyer.TotalCount)
				{
					lvList.addFooterView(foot);
				}else{
					lvList.removeFooterView(foot);
				}
				
				dataAdapter = new LawyerListAdapter(LawyerList.this, data_list);
				lvList.setAdapter(dataAdapter);
				
				if (data_list.size() > 0){
					lvList.setVisibility(View.VISIBLE);
				}else{
					lvList.setVisibility(View.GONE);
				}
				
				break ;
			case Msg_LoadMore://加载更多数据
				// msg.obj is the page list posted by run_LoadMore. Example: with 40 of 45 loaded
				// the footer stays; once the next page brings 45 it is removed.
				data_list.addAll((List<LawyerItem>) msg.obj);
				if(data_list.size() >= manLawyer.TotalCount) {
                    lvList.removeFooterView(foot); 
                }   
                // The existing adapter wraps data_list, so notifying it is enough to show the
                // appended rows.
                dataAdapter.notifyDataSetChanged();
				
                processDialog.dismiss();
                break;
			case Msg_Error:
				// Rows already loaded stay visible on error; the list is hidden only when it holds
				// nothing.
				if(data_list.size()<=0)
				{
					lvList.setVisibility(View.GONE);
				}

				Toast.makeText(LawyerList.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show() ;
				break;
			case Msg_CloseSucc://设置成功
				dataAdapter.notifyDataSetChanged();
				
				processDialog.dismiss();
				
				Toast.makeText(LawyerList.this, "设置成功", Toast.LENGTH_SHORT).show() ;
				break;
			case Msg_CloseFail://设置失败
				processDialog.dismiss();
				
				Toast.makeText(LawyerList.this, "设置失败", Toast.LENGTH_SHORT).show() ;
				break;
			default:
				break;
			}

			// Covers the Msg_Error branch, which does not dismiss the dialog itself.
			processDialog.dismiss();
		}
	};
		
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   }

	Runnable run_LoadMore = new Runnable(){  
	    public void run() {         
	        try {
				// Requests the next page. pageIndex advances only after a successful fetch, so
				// after a failure the same page is requested again.
				ResultData data = manLawyer.searchLawyer(mSearchKey,pageSize,pageIndex+1);
				if(data.isSucc()){
					List<LawyerItem> sub = (List<LawyerItem>)data.getData();
					// Advanced on the worker thread before the page is posted for appending.
					pageIndex+=1;
					
					handler.sendMessage(handler.obtainMessage(Msg_LoadMore, sub));
				}
				else{
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				// Cleared after every request, failed ones and those that throw included, so a
				// later scroll or tap can retry.
				mLoadMore=false;
			}
	    }
	};
   
    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		// Only the first press closes with the slide-out animation; super still receives the
   		// event.
   		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
   		{
   			finish();
   			overridePendingTransition( 0, R.anim.left2right);
   		}
   		return super.onKeyDown(keyCode, event);
   	}
   	
   	@Override
   	public void onConfigurationChanged(Configuration newConfig) {
   		super.onConfigurationChanged(newConfig);
   		
   		// When this callback runs, the background is picked again for the new orientation.
   		setScreenView();
   	}
   	
   	private void setScreenView()
   	{
   		// Portrait gets set_bg; any other orientation gets set_bg_land.
   		if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT)
   		{
   			llResult.setBackgroundResource(R.drawable.set_bg);
   		}else{
   			llResult.setBackgroundResource(R.drawable.set_bg_land);
   		}
   	}
   	
   	@Override
    protected void onResume() {
        super.onResume();
        // The statistics service calls are paired here and in onPause.
        StatService.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
