/*
 * Shows a paged list of items related to the record whose "id" arrives in the launch intent, and
 * opens an item's content when a row is tapped. onCreate shows a progress dialog and starts run on
 * a worker thread to fetch page 1 through DataItemSystem.getRelationListPage. Worker threads never
 * touch views; they post message codes to handler, which rebuilds or extends the adapter on the UI
 * thread and dismisses the dialog. Later pages come from run_LoadMore, started by a footer tap or
 * by scrolling to the end. mLoadMore keeps at most one such load running from those triggers, and
 * pageIndex advances only after a page arrives.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.DataItem;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.DataListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataRelationList extends Activity implements Runnable {

	private Intent intent;
	private Bundle bundle;
	private Button back;
	private SharedPreferences sharePre;
	private MyApp appState;
	private TextView main_title,tvAsk;
	private LinearLayout llResult;
	private ListView lvList;
	private List<DataItem> data_list;
	private ProgressDialog processDialog;
	/**
	 * Message codes posted by the worker threads and switched on in handler; Msg_RefreshTime only
	 * re-notifies an existing adapter.
	 */
	private final int GetData = 0;
	private final int Msg_LoadMore = 2;
	private final int Msg_Error = 10;
	private final int Msg_RefreshTime = 3;
	private DataItemSystem manDataItem;
	
	/**
	 * Request code compared in onActivityResult to recognise a result that should be forwarded to
	 * AskLawyerMain.
	 */
	private final int RC_Ask = 2;
	private View foot;
	private DataListAdapter dataAdapter;
	/**
	 * Number of the last page received: the first load asks for 1, each load-more asks for
	 * pageIndex+1 and increments only on success.
	 */
	private int pageIndex=1;
	private boolean mShowTime = false;
	/**
	 * Set on the UI thread before run_LoadMore starts and cleared in its finally block, so a
	 * second scroll or footer tap cannot start a parallel load.
	 */
	private boolean mLoadMore = false;
	private int mPNo = 0;
	
	/**
	 * Defaults to creation time; SetCurrentTime replaces it only with a positive value.
	 */
	private long mCurrentTime = new Date().getTime();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_relation_list);
		appState=(MyApp) getApplicationContext();
		manDataItem=new DataItemSystem();
		sharePre=getSharedPreferences("WorkerRight",Context.MODE_PRIVATE);
		llResult = (LinearLayout)findViewById(R.id.llResult);
		setScreenView();
		main_title = (TextView) findViewById(R.id.main_title);

		lvList = (ListView)findViewById(R.id.lvList);
		// Kept hidden until the first page is handled, so an empty list never flashes on screen.
		lvList.setVisibility(ListView.INVISIBLE);
		back = (Button) findViewById(R.id.back);
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused; handler adds or removes this footer depending on whether more
		// rows remain on the server.
		foot=inflater.inflate(R.layout.list_more, null,false);
		// Tapping the footer loads the next page unless a load is already in flight.
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dataAdapter != null && !mLoadMore) {
					mLoadMore=true;
					processDialog.show();
					Thread thread=new Thread(run_LoadMore);
					thread.start();
				}
			}
		});
		
		intent=getIntent();
		bundle = intent.getExtras();
		// The id is passed to every page request and recorded as the trace for this screen.
		mPNo = bundle.getInt("id");
		TraceSystem.addTrace(this, mPNo+"");
		data_list = new ArrayList<DataItem>();
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		// Shown before the worker starts; handler dismisses it after whichever message arrives.
		processDialog.show();

		Thread thread=new Thread(this);
		thread.start();

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DataRelationList.this.finish();
				DataRelationList.this.overridePendingTransition(0, R.anim.left2right);
			}
		});
		tvAsk = (TextView)findViewById(R.id.tvAsk);
		tvAsk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(DataRelationList.this,
						AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});



		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// The footer row has position data_list.size(), so the nPos < size check drops
				// footer taps: with 10 items the footer sits at 10 and is ignored.
				if (arg2 >= 0) {
					int nPos = (int)arg2;
					if (data_list != null && !data_list.isEmpty() && nPos < data_list.size()) {
						DataItem item=(DataItem)data_list.get(nPos);
						if (item != null) {

							ViewQuestion(item.getId());
						}
					}

				}
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only when a footer exists and the list stops on its last row, which is the
				// footer: with 20 items plus footer, count is 21 and the last visible position
				// must be 20.
				if (lvList.getFooterViewsCount() >= 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition()==view.getCount()-1) {
					if(!mLoadMore)
					{
						mLoadMore=true;
						Thread thread=new Thread(run_LoadMore);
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
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Opens DataContent for the tapped item, passing its id and the fixed dataType 2001 in the
	 * extras.
	 */
	private void ViewQuestion(int nPKID)
	{
		bundle = new Bundle();
		bundle.putInt("id", nPKID);
		bundle.putInt("dataType", 2001);
		intent = new Intent(DataRelationList.this,
				DataContent.class);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	
	private void SetCurrentTime(long LastUpdaeTime)
	{
		// Zero or negative values are ignored, so a missing update time keeps the previous value.
		if(LastUpdaeTime>0){ mCurrentTime = LastUpdaeTime;	}
	}

	@Override
	public void run() {
		try
		{
			ResultData resultData=manDataItem.getRelationListPage(mPNo,pageIndex);					
			if(resultData.isSucc())
			{
				data_list = (List<DataItem>)resultData.getData();
				handler.sendEmptyMessage(GetData);
			}else
			{
				data_list = new ArrayList<DataItem>();
				handler.sendEmptyMessage(Msg_Error);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(Msg_Error);
		}
	}
	/**
	 * Created on the UI thread, so handleMessage runs there and can safely change the list and
	 * dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GetData:
				// A footer is shown only while fewer rows are loaded than the server total, e.g.
				// 20 of 45 adds it and 45 of 45 removes it.
				if (data_list.size() < manDataItem.TotalCount) {
					lvList.addFooterView(foot);
				} else {
					lvList.removeFooterView(foot);
				}
				dataAdapter = new DataListAdapter(DataRelationList.this, data_list);
				lvList.setAdapter(dataAdapter);
				if (data_list.size() > 0) {
					lvList.setVisibility(ListView.VISIBLE);
				} else {
					lvList.setVisibility(ListView.GONE);
				}
				break;
			case Msg_LoadMore:
				// Rows are appended here on the UI thread, then the adapter is notified; the
				// footer goes once the total is reached.
				data_list.addAll((List<DataItem>)msg.obj);
				if (data_list.size() >= manDataItem.TotalCount) {
					lvList.removeFooterView(foot);
				}
				dataAdapter.notifyDataSetChanged();
				break;
				
			case Msg_RefreshTime:
				if (dataAdapter != null) {
					dataAdapter.notifyDataSetChanged();
				}
				break;
			case Msg_Error:
				// On failure, rows already shown stay visible; the list is hidden only when
				// nothing has been loaded.
				if (data_list.size() <= 0) {
					lvList.setVisibility(ListView.GONE);
				}
				Toast.makeText(DataRelationList.this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				break;
			}
			processDialog.dismiss();
		}
	};
	Runnable run_LoadMore=new Runnable() {
		
		@Override
		public void run() {
			try
			{
				ResultData result= manDataItem.getRelationListPage(mPNo,pageIndex+1);
				if(result.isSucc())
				{
					List<DataItem> sub=(List<DataItem>)result.getData();
					// The new items are handed to the UI thread, which appends them right before
					// notifyDataSetChanged runs.
					pageIndex++;
					handler.sendMessage(handler.obtainMessage(Msg_LoadMore, sub));
				}else
				{
					handler.sendEmptyMessage(Msg_Error);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(Msg_Error);
			}
			finally
			{
				// Cleared even after an exception, so the next scroll or tap can retry the same
				// page.
				mLoadMore=false;
			}
			
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		setScreenView();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			DataRelationList.this.finish();
			DataRelationList.this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * A ScreenOrient result of 1 selects set_bg, anything else set_bg_land; it runs again on every
	 * configuration change.
	 */
	private void setScreenView(){
		int so =Util.ScreenOrient(this);
		if(so==1){
			llResult.setBackgroundResource(R.drawable.set_bg);
		}else{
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result carrying typeName and typeID is forwarded to a new AskLawyerMain in a fresh
		// bundle.
		if(requestCode==RC_Ask && resultCode==RESULT_OK){
			bundle = data.getExtras();
			if(bundle!=null){
				String  typeName=bundle.getString("typeName");
				int typeID=bundle.getInt("typeID");
				Intent iAsk=new Intent(this,AskLawyerMain.class);
				Bundle b = new Bundle();
				b.putInt("typeID", typeID);
				b.putString("typeName", typeName);
				iAsk.putExtras(b);
				startActivity(iAsk);
			}
		}
	}
}
