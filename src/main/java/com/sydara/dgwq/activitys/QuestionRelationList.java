/*
 * Shows a paged list of questions related to the question whose id arrives as the "id" extra.
 * onCreate starts the first page load on a background thread (run). Later pages come from
 * run_LoadMore, started either by a footer click or by scrolling to the last row, and the
 * mLoadMore flag lets only one of these run at a time. Every worker thread and the 10-second timer
 * post message codes to handler, which runs on the main thread and alone updates data_list, the
 * footer, the adapter and the progress dialog. mCurrentTime is the reference clock for the
 * relative time labels and is shared by the handler and RefreshTimeView.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.QuestionListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QuestionRelationList extends Activity implements  Runnable  {
	private Button back;
	private Intent intent;
	private Bundle bundle;
	private MyApp appState;
	private SharedPreferences sharePre;
	private TextView tvAsk,main_title;
	private LinearLayout llAsk, llResult;

	private ListView lvList;
	private View foot;
	/**
	 * Message codes read by handler, plus RC_Ask, which is only compared with requestCode in
	 * onActivityResult, so its sharing the value 2 with Msg_LoadMore causes no clash.
	 */
	private final int GetData = 0, Msg_LoadMore = 2,Msg_Error=10, Msg_RefreshTime = 3,RC_Ask=2;
	private Timer timer;
	
	private ProgressDialog processDialog;

	private QuestionListAdapter dataAdapter;
	private List<QuestionItem> data_list;
	private QuestionSystem manQuestion;
	/**
	 * Last page loaded: the first load asks for 1, and run_LoadMore asks for pageIndex + 1 and
	 * increments only on success.
	 */
	private int pageIndex = 1;
	private boolean mShowTime = false;
	/**
	 * Set true on the main thread before a load-more thread starts and reset in that thread's
	 * finally block.
	 */
	private boolean mLoadMore = false;
	private int mQuestionPNo=0;
	/**
	 * Starts as device time, is replaced by server time through SetCurrentTime and is then
	 * advanced 10000 ms per timer tick.
	 */
	private long mCurrentTime = new Date().getTime();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question_relation_list);
		appState = ((MyApp) getApplicationContext());
		manQuestion = new QuestionSystem();
		sharePre = this.getSharedPreferences("WorkerRight",Context.MODE_PRIVATE);

		llResult = (LinearLayout)findViewById(R.id.llResult);
		setScreenView();

		main_title=(TextView) findViewById(R.id.main_title);
		lvList = (ListView) findViewById(R.id.lvList);
		// Stays hidden until the first result, when the handler shows it only if rows arrived.
		lvList.setVisibility(View.INVISIBLE);
		back = (Button) findViewById(R.id.back);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and attached or detached by the handler as the row count nears TotalCount.
		foot = inflater.inflate(R.layout.list_more, null, false);

		// The footer click shares the mLoadMore guard with scrolling, so only one load of the
		// next page runs at a time.
		foot.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (dataAdapter != null && !mLoadMore) {
					mLoadMore = true;
					processDialog.show();
					Thread thread = new Thread(run_LoadMore);
					thread.start();
				}
			}
		});

		intent = getIntent();
		bundle = intent.getExtras();
		// getExtras returns null when the intent has no extras, so a launch without the id would
		// throw here.
		mQuestionPNo = bundle.getInt("id");
		TraceSystem.addTrace(this, mQuestionPNo+"");
		data_list = new ArrayList<QuestionItem>();  
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		// Dismissed by the handler once the first load posts GetData or Msg_Error.
		processDialog.show();
		Thread thread = new Thread(this);
		thread.start();

		back.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}	
		});		
		tvAsk = (TextView) findViewById(R.id.tvAsk);
		llAsk = (LinearLayout) findViewById(R.id.llAsk);

		llAsk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(QuestionRelationList.this, AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		lvList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions index data_list directly, and the footer's position equals
				// data_list.size(): with 20 rows, a click on the footer gives 20, which fails pos
				// < 20 and opens nothing.
				if (arg2 >= 0) {
					int pos = arg2;
					if (data_list != null && !data_list.isEmpty() && pos < data_list.size()) {
						QuestionItem data = data_list.get(pos);
						if (data != null) {
							ViewQuestion(data.getPkid()); 
						}
					}
				}
			}
		});
		lvList.setOnScrollListener(new OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only while the footer is attached, when idle, and when the last visible
				// position is the final entry; unlike the footer click, no progress dialog is
				// shown.
				if (lvList.getFooterViewsCount() >= 1) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							if(!mLoadMore)
							{
								mLoadMore = true;
								Thread thread = new Thread(run_LoadMore);
								thread.start();
							}
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
		
			}});
		timer = new Timer(); 
		// Every 10 seconds asks the handler to move the local clock forward 10000 ms, recompute
		// the time labels on the main thread and redraw.
		timer.scheduleAtFixedRate(new TimerTask(){
			public void run() 
			{
				handler.sendEmptyMessage(Msg_RefreshTime);
			}
		},10*1000,10*1000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so no more refresh messages reach the handler.
		timer.cancel();
	}
	/**
	 * Rewrites each item's display strings against mCurrentTime; a timestamp of zero or less gets
	 * an empty string, and a null or empty list is left untouched.
	 */
	private void RefreshTimeView(List<QuestionItem> dta)
	{
		if(dta!=null && dta.size()>=1)
		{
			QuestionItem item=null;
			for(int i=0;i<dta.size();i++)
			{
				item=dta.get(i);
				if(item.getPostTime()>0)
				{
					item.setCustomPostTime(Util.getTimeText(item.getPostTime(), mCurrentTime));
				}
				else
				{
					item.setCustomPostTime("");
				}
				if(item.getReplyTime()>0)
				{
					item.setCustomReplyTime(Util.getTimeText(item.getReplyTime(), mCurrentTime));
				}
				else
				{
					item.setCustomReplyTime("");
				}
			}
		}
	}

	/**
	 * Opens QuestionDetail in view-only mode for the given id, passing the extras it reads.
	 */
	private void ViewQuestion(int nPKID)
	{
		bundle = new Bundle();
		bundle.putInt("id", nPKID);
		bundle.putInt("dataType", 1007);
		bundle.putString("KeyPattern", "{");
		bundle.putString("mainTitle", "查看提问");
		bundle.putBoolean("isOnlyView", true);
		bundle.putBoolean("isMy", false);
		bundle.putBoolean("allowSaveHistory", true);
		intent = new Intent(this, QuestionDetail.class);
		intent.putExtras(bundle); 
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	// Handler
	private Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case GetData:

				// Server time is adopted before the adapter is created, so the first labels use
				// it.
				SetCurrentTime(manQuestion.CurrentTime);
				// Example: 20 rows with TotalCount 45 attaches the footer. The footer is added
				// before setAdapter, which older ListView versions require.
				if (data_list.size() < manQuestion.TotalCount) {
					lvList.addFooterView(foot);

				} else {
					lvList.removeFooterView(foot);
				}
				// The adapter wraps data_list itself, not a copy made here.
				dataAdapter = new QuestionListAdapter(QuestionRelationList.this, data_list);
				lvList.setAdapter(dataAdapter);
				if(data_list.size()>0)
				{
					lvList.setVisibility(View.VISIBLE);
				}
				else
				{
					lvList.setVisibility(View.GONE);
				}

				break;

			case Msg_LoadMore:
				data_list.addAll((List<QuestionItem>) message.obj);
				// pageIndex was already incremented by the worker, so after nine successful loads
				// it reads 10 and the footer goes, which caps loading at ten pages.
				if (data_list.size() >= manQuestion.TotalCount
						|| pageIndex >= 10) {
					lvList.removeFooterView(foot);

				}
				// The adapter shares data_list, which was just appended to, so a notify is
				// enough to show the new rows.
				dataAdapter.notifyDataSetChanged();
				break;
			case Msg_RefreshTime:
				// Moves forward by the timer period without asking the server again.
				mCurrentTime += 10*1000;
				RefreshTimeView(data_list);
				if (dataAdapter != null) {
					dataAdapter.notifyDataSetChanged();
				}
				break;
			case Msg_Error:
				// Rows already shown stay visible; the list is hidden only when nothing has
				// loaded.
				if(data_list.size()<=0)
				{
					lvList.setVisibility(View.GONE);
				}
				Toast.makeText(QuestionRelationList.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			}
			// Runs for every message, timer ticks included.
			processDialog.dismiss();
		}
	};

	/**
	 * Non-positive values are ignored and the previous clock is kept.
	 */
	private void SetCurrentTime(long nCurrent)
	{
		if(nCurrent>0)
		{
			mCurrentTime=nCurrent;
		}
	}

	/**
	 * Fetches the page after pageIndex. A failed result posts Msg_Error and leaves pageIndex
	 * unchanged, so the next attempt asks for the same page. An exception is only printed.
	 */
	Runnable run_LoadMore = new Runnable() {
		@Override
		public void run() {
			try {
				ResultData reData = manQuestion.getRelationQuestionListPage(mQuestionPNo,pageIndex + 1);
				if (reData.isSucc()) {
					List<QuestionItem> tmp = (List<QuestionItem>) reData.getData();
					pageIndex++;
					handler.sendMessage(handler.obtainMessage(Msg_LoadMore, tmp));
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				mLoadMore=false;
			}
		}
	};	
	/**
	 * Loads page 1. On success data_list is replaced by the returned list; on failure it becomes
	 * an empty list, so the handler always has a list to read.
	 */
	@Override
	public void run() {
		try {
			ResultData reData = manQuestion.getRelationQuestionListPage(mQuestionPNo,pageIndex);
			if (reData.isSucc()) {
				data_list = (List<QuestionItem>) reData.getData();
				handler.sendEmptyMessage(GetData);
			} else {
				data_list = new ArrayList<QuestionItem>();
				handler.sendEmptyMessage(Msg_Error);
			}
		}catch (Exception e) {
			// An exception is reported as an error so the progress dialog closes.
			e.printStackTrace();
			handler.sendEmptyMessage(Msg_Error);
		}
	}


	/**
	 * Reapplies the orientation-dependent background.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		} 
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A Util.ScreenOrient result of 1 picks set_bg, and any other value picks set_bg_land.
	 */
	private void setScreenView() {
		if ( Util.ScreenOrient(this) == 1 ) {
			llResult.setBackgroundResource(R.drawable.set_bg);
		} else {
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
	
	/**
	 * For RC_Ask with RESULT_OK and extras present, forwards typeID and typeName to a new
	 * AskLawyerMain.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==RC_Ask)
		{
			if(resultCode==RESULT_OK)
			{
				// Overwrites the bundle field that onCreate set from the launch intent.
				bundle=data.getExtras();
				if(bundle!=null)
				{
					String mTypeName=bundle.getString("typeName");
					int mTypeID=bundle.getInt("typeID");
					Intent iAsk = new Intent(this, AskLawyerMain.class);
					Bundle any=new Bundle();
					any.putInt("typeID", mTypeID);
					any.putString("typeName", mTypeName);
					iAsk.putExtras(any);
					startActivity(iAsk);
				}
			}
		}
	}
}
