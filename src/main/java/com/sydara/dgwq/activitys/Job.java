/*
 * Runs a job search screen where the user searches by typed keywords or by tapping a hot keyword,
 * within the currently chosen city. Each search runs on a worker thread through JobSystem and
 * posts a message to the handler. On the UI thread, the handler builds the result list with a
 * count header and, while more results exist, a "load more" footer. Further pages come from
 * run_LoadMore, started by a footer click, a row tap or scrolling to the bottom. Hot keywords and
 * help text come from MainTab.constList when it has entries; otherwise local history is shown
 * first and then replaced by server content. Worker threads write li_job, pageIndex, mHotJob and
 * mHelp, which the handler reads afterwards.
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
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.controls.AreaSelect;
import com.sydara.dgwq.listener.SetAreaEvent;
import com.sydara.dgwq.listener.SetAreaListener;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.JobItem;
import com.sydara.dgwq.util.JobSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.JobListAdapter;

import java.util.ArrayList;
import java.util.List;

public class Job extends Activity {
	
	private Intent intent = null;
	private Bundle bundle = null;
	
	//控件
	private EditText keys;
	private Button search;
	private Button set;
	private Button back;
	private TextView txtQuery;
	private LinearLayout llResult;
	private Button btnSearch;
	private TextView txtCity;
	private Button btnArea;
	private ListView lvJob = null;
	private TextView tvMainTitle;
	private String mainTitle = "";
	private TextView tvHelp;
	
	private View foot;
	private View header;
	
	private JobListAdapter jobAdapter;
	/**
	 * Last page fetched for the current search: doSearch resets it to 1, and run_LoadMore advances
	 * it only after a page arrives successfully.
	 */
	private int pageIndex = 1;
	
	//消息事件
	private static final int Msg_Error = -1;
	private static final int SEARCH = 1;
	private final int Msg_LoadMore = 2;
	private final int MSG_SetArea = 3;
	private final int Msg_HotLoadSucc = 4;
	private final int MSG_SetAreaListFail = 5;
	/**
	 * The handler branch for this message returns early, so unlike the others it neither clears
	 * isSearching nor dismisses the progress dialog.
	 */
	private final int Msg_HelpLoadSucc = 201;
	
	private ProgressDialog processDialog;
	
	//参数
	private boolean isSearching = false;
	private String searchKeys = "";
	private String KeyPattern = "";
	private String Last_SearchKeys = "";
	private String mCurrentAreaName = "";
	private String mSearchAreaName = "";
	private String mHotJob = "";
	/**
	 * Stays true until the first search; the help branch of the handler shows the help text only
	 * while it is true.
	 */
	private boolean mUnSearch = true;
	/**
	 * Both are static, so they outlive this activity: the first instance sets mHelpLoaded before
	 * starting loadHelp, and later instances only repost the cached mHelp.
	 */
	private static String mHelp = "";
	private static boolean mHelpLoaded = false;
	
	//传递
	private SharedPreferences sharePre;
	
	/*数据处理*/
	private PublicSystem manPub;
	private JobSystem jobSystem;
	private ToolSystem manTool;
	
	private List<JobItem> li_job;
	private ResultData mResult = null;
	
	/**
	 * Guards against overlapping page loads; it is set on the UI thread before run_LoadMore starts
	 * and cleared in that runnable's finally block.
	 */
	private boolean mLoadMore = false;
	
	//地区选择
	private AreaSelect as = new AreaSelect();
	/**
	 * The area dialog builder and the dialog are created on the first MSG_SetArea and reused on
	 * every later opening.
	 */
	private AlertDialog.Builder builder = null;
	private AlertDialog mDialogArea = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.job);
		
		TraceSystem.addTrace(this, "");
		
		manPub = new PublicSystem();
		jobSystem = new JobSystem();
		manTool = new ToolSystem();
		
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		
		sharePre = getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		llResult = (LinearLayout) findViewById(R.id.llResult);
		// Must come after llResult is looked up, because setScreenView sets that layout's
		// background.
		setScreenView();
		tvMainTitle = (TextView) findViewById(R.id.tvMainTitle);
		tvHelp = (TextView) findViewById(R.id.tvHelp);
		
		lvJob = (ListView) findViewById(R.id.lvJob);
		
		
		//设置地区
		as.addSetAreaListener(new AfterSetArea());
		
		//获取查询参数
		intent = this.getIntent();
		bundle = intent.getExtras();
		if(bundle != null)
		{
			// Whenever the intent carries extras, they are expected to include mainTitle, since
			// trim is called on the value directly.
			mainTitle = bundle.getString("mainTitle").trim();
		}
		
		txtQuery = (TextView)findViewById(R.id.txtQuery);
		
		if(MainTab.constList != null && MainTab.constList.size() > 0)
		{
			ConstContentItem item;
			int pno;
			for(int i=0; i<MainTab.constList.size(); i++)
			{
				item = (ConstContentItem)MainTab.constList.get(i);
				pno = item.getPNo();
				// The item with PNo 111501 feeds the hot keywords and the item with 111306 feeds
				// the help text; any other item is ignored.
				if(pno == 111501)
				{
					mHotJob = createHotSearch(item.getContent());
					// Posting instead of calling SetHotQuery directly delays the UI update until
					// onCreate has returned and every view is set up.
					handler.sendEmptyMessage(Msg_HotLoadSucc);
					continue;
				}
				if(pno == 111306)
				{
					mHelp = item.getContent();
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
				}
			}
		}
		else
		{
			//加载热门
			Thread tGetHotSearch = new Thread(run_GetHotSearch);
			tGetHotSearch.start();
			
			//加载帮助
			if(mHelpLoaded == false)
			{
				mHelpLoaded = true;
				Thread tHelp = new Thread(loadHelp);
				tHelp.start();
			}
			else
			{
				handler.sendEmptyMessage(Msg_HelpLoadSucc);
			}
		}
		
		
		
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideInput();
				
				//执行搜索
				String strKeys = keys.getText().toString();
				doSearch(strKeys);
			}});
		
		keys = (EditText) findViewById(R.id.keys);
		keys.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 判断是否为回车键
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					
					//执行搜索
					String strKeys = keys.getText().toString();
					doSearch(strKeys);
				}
				
				return false;
			}
		});
		
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}});
		
		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				intent = new Intent(Job.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}});
		
		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				intent = new Intent(Job.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}});
		
		// The stored area name goes through getCityName, so an empty or missing preference shows
		// the default city.
		mCurrentAreaName = getCityName(sharePre.getString("AREA_Name", ""));
		
		txtCity = (TextView) findViewById(R.id.txtCity);
		txtCity.requestFocus();
		txtCity.setText(Html.fromHtml("<u>" + mCurrentAreaName + "</u>"));
		txtCity.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				processDialog.show();
				
				//获取地区列表
				Thread thread = new Thread(run_OpenArea);
				thread.start();
			}});
		
		btnArea = (Button) findViewById(R.id.btnArea);
		btnArea.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				processDialog.show();
				
				//获取地区列表
				Thread thread = new Thread(run_OpenArea);
				thread.start();
			}});
		btnArea.setText(mCurrentAreaName);
		
		LayoutInflater mInflater = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		foot = mInflater.inflate(R.layout.list_more, null, false);
		header = mInflater.inflate(R.layout.search_list_header, null, false);
		
		header.setFocusable(false);
		header.setClickable(false);
		
		foot.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Both this footer click and the row-tap path check mLoadMore, so a page already
				// being loaded is not requested twice.
				if (mLoadMore) return;
				mLoadMore = true;
				processDialog.show();
				
				//加载更多
				Thread thread = new Thread(run_LoadMore);
				thread.start();
			}});
		
		lvJob.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the header added after a search, so list position n maps to li_job
				// index n - 1.
				if(position <= 0) return;
				
				int pos = position - 1;
				
				if(li_job != null && !li_job.isEmpty()
					&& pos < li_job.size())
				{
					// If the adapter reports fewer rows than li_job holds, a tap at such an index
					// starts a page load instead of opening details.
					if(pos >= jobAdapter.getCount())
					{
						//点击FootView可以继续加载
						if (lvJob.getFooterViewsCount() > 0 && mLoadMore == false)
						{
							mLoadMore = true;
							processDialog.show();
							
							//加载更多
							Thread thread = new Thread(run_LoadMore);
							thread.start();
							
							lvJob.clearFocus();
						}
					}
					else
					{
						bundle = new Bundle();
						
						// DataContent receives the job id, a fixed dataType, and the KeyPattern
						// saved from the last completed search.
						bundle.putInt("id", li_job.get(pos).getId());
						bundle.putInt("dataType", 4000);
						bundle.putString("KeyPattern", KeyPattern);
						
						Intent intent = new Intent(Job.this, DataContent.class);
						intent.putExtras(bundle);
						startActivity(intent);
						overridePendingTransition(R.anim.right2left, R.anim.hold);
					}
				}
			}
		});
		
		lvJob.setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// 当不滚动时
				if (lvJob.getFooterViewsCount() >= 1
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE)
				{
					// 判断是否滚动到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1)
					{
						if (mLoadMore == false)
						{
							// Unlike the click paths, this scroll-triggered load does not show the
							// progress dialog.
							mLoadMore = true;
							
							Thread thread = new Thread(run_LoadMore);
							thread.start();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				
			}
		});
	}
	
	/**
	 * Rebuilds the hot-keyword text so each link becomes a MyURLSpan: tapping a keyword runs a
	 * search instead of opening a link. Colour spans are copied over because clearSpans removes
	 * every span from the copy.
	 */
	private void SetHotQuery()
	{
		txtQuery.setText(Html.fromHtml(mHotJob));
		
		// and here the activity assigns a custom MovementMethod
		txtQuery.setMovementMethod(LinkMovementMethod.getInstance());
		
		//获取具体的URLSpan，ForegroundColorSpan
		CharSequence text = txtQuery.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) txtQuery.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			ForegroundColorSpan[] colorURLs = sp.getSpans(0, end, ForegroundColorSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			
			for(ForegroundColorSpan colorSpan : colorURLs)
			{
				ForegroundColorSpan myColorSpan = new ForegroundColorSpan(colorSpan.getForegroundColor());
				style.setSpan(myColorSpan, sp.getSpanStart(colorSpan),
						sp.getSpanEnd(colorSpan), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			
			txtQuery.setText(style);
		}
	}
	
	/**
	 * Rejects empty input and any search already running, then fixes the keywords, area and page 1
	 * for run_Search. It starts with a fresh li_job so a failed search leaves nothing old behind.
	 */
	private void doSearch(String strKeys)
	{
		if (strKeys.length() < 1)
		{
			Toast.makeText(this, "请输入搜索条件！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		keys.clearFocus();
		
		if (isSearching == true)
		{
			Toast.makeText(this, "之前的搜索还在执行中，请稍后再试", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		mUnSearch = false;
		isSearching = true;
		searchKeys = strKeys;
		// The area is captured here, so later page loads use the same city even if the user picks
		// another one in the meantime.
		mSearchAreaName = mCurrentAreaName;
		pageIndex = 1;
		
		processDialog.show();
		
		li_job = new ArrayList<JobItem>();
		
		Thread thread = new Thread(run_Search);
		thread.start();
	}
	
	private void hideInput()
	{
		//隐藏输入法
		Util.hideSoftInput(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setScreenView();
	}
	
	private void setScreenView()
	{
		if(Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT)
			llResult.setBackgroundResource( R.drawable.sub_bg_main );
		else
			llResult.setBackgroundResource(R.drawable.sub_bg_main_land);
	}
	
	/**
	 * Returns the default city for an empty name; otherwise it takes Util's city name and drops a
	 * trailing 市 only when the name is longer than two characters. For example, 深圳市 (three
	 * characters) becomes 深圳, while a two-character name ending in 市 is kept.
	 */
	private String getCityName(String strAreaName)
	{
		String strCity = "";
		
		if(strAreaName.length() < 1)
		{
			strCity = "深圳";
		}
		else
		{
			strCity = Util.getCityName(strAreaName);
			if(strCity.length() > 2 && strCity.endsWith("市"))
			{
				strCity = strCity.substring(0, strCity.length() - 1);
			}
		}
		
		return strCity;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Key repeats from a held back key are ignored, and there is no break, so
			// super.onKeyDown runs after finish as well.
			if (event.getRepeatCount() == 0)
			{
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	//===========================消息处理(start)========================================================
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case Msg_Error: //与服务器连接断开
					// The list is hidden only when no job has been loaded; a failed later page
					// keeps the rows already shown.
					if (li_job.size() <= 0)
					{
						lvJob.setVisibility(View.GONE);
					}
					
					Toast.makeText(Job.this, getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
					break;
				case SEARCH: //搜索完成
					
					//保存最后的查询信息
					Last_SearchKeys = searchKeys;
					// The pattern is read from jobSystem after the search so that job details
					// opened from this result set get the matching pattern.
					KeyPattern = jobSystem.KeyPattern;
					
					// Reposting the help message hides the help text, because doSearch has already
					// cleared mUnSearch.
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
					
					if (li_job.size() > 0)
					{
						lvJob.setVisibility(View.VISIBLE);
						
						String strMsg = "共找到 " + jobSystem.TotalCount + " 个职位信息";
						Toast.makeText(Job.this, strMsg, Toast.LENGTH_SHORT).show();
						
						if(li_job.size() < jobSystem.TotalCount)
						{
							// Removing before adding keeps at most one footer, since the same view
							// is reused across searches; the header below is handled the same way.
							lvJob.removeFooterView(foot);
							// 还有更多数据时显示加载更多的footerView
							lvJob.addFooterView(foot);
						}
						
						TextView tvRemark = (TextView) header.findViewById(R.id.tvRemark);
						tvRemark.setText(strMsg);
						lvJob.removeHeaderView(header);
						lvJob.addHeaderView(header);
						
						jobAdapter = new JobListAdapter(Job.this, li_job);
						jobAdapter.setContainHtml(true);
						lvJob.setAdapter(jobAdapter);
						
						lvJob.setVisibility(View.VISIBLE);
					}
					else
					{
						//没有搜索到相关数据
						lvJob.setVisibility(View.GONE);
						Toast.makeText(Job.this, "没有搜索到相关职位信息！",
								Toast.LENGTH_SHORT).show();
					}
					
					break;
					
				case Msg_LoadMore:
					li_job.addAll((List<JobItem>) msg.obj);
					// For example, with TotalCount 45, the footer stays until appended pages bring
					// li_job to 45 or more, and then it is removed.
					if (li_job.size() >= jobSystem.TotalCount)
					{
						lvJob.removeFooterView(foot);
					}
					
					jobAdapter.notifyDataSetChanged();
					
					break;
				case MSG_SetArea:
					// The builder depends on area data that run_OpenArea has just loaded through
					// SetAreaList.
					if(builder == null)
					{
						builder = as.OpenSetArea(Job.this);
					}
					
					processDialog.dismiss();
					
					if(builder != null)
						
					{
						if(mDialogArea == null) mDialogArea = builder.create();
						
						mDialogArea.show(); 
					}
					else
					{
						Toast.makeText(Job.this, "没有地区数据！", Toast.LENGTH_SHORT).show();
					}

					break;
				case Msg_HotLoadSucc:
					SetHotQuery();
					break;
				case MSG_SetAreaListFail:
					processDialog.dismiss();
					
					break;
				case Msg_HelpLoadSucc:
					if(mUnSearch == true)
					{
						tvHelp.setVisibility(View.VISIBLE);
						tvHelp.setText(Html.fromHtml(mHelp));
					}
					else
					{
						tvHelp.setVisibility(View.GONE);
					}
					
					return;
			}
			
			// Common tail for every message that breaks out of the switch: it ends the search
			// state and hides the progress dialog.
			isSearching = false;
			
			processDialog.dismiss();
		}
	};
	//===========================消息处理(end)==========================================================
	
	
	//===========================线程(start)==========================================================
    Runnable run_Search = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Reads the searchKeys, mSearchAreaName and pageIndex that doSearch set before
				// starting this thread.
				ResultData data = jobSystem.searchJob(mSearchAreaName, searchKeys, pageIndex);
				mResult = data;
				
				if (data.isSucc())
				{
					// li_job is replaced on this worker thread and read only after the handler
					// receives SEARCH.
					li_job = (List<JobItem>) data.getData();
					
					handler.sendEmptyMessage(SEARCH);
				}
				else
				{
					li_job = new ArrayList<JobItem>();
					
					handler.sendEmptyMessage(Msg_Error);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(Msg_Error);
			}
		}
	};
	
	Runnable run_LoadMore = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Requests the next page but increments pageIndex only on success, so a failed
				// page is requested again on the next attempt.
				ResultData data = jobSystem.searchJob(mSearchAreaName, searchKeys, (pageIndex + 1));
				if(data.isSucc())
				{
					List<JobItem> jobMore = (List<JobItem>) data.getData();

					
					pageIndex++;
					
					// The new page travels in msg.obj, and the handler appends it to li_job on the
					// UI thread.
					handler.sendMessage(handler.obtainMessage(Msg_LoadMore, jobMore));
				}
				else
				{
					handler.sendEmptyMessage(Msg_Error);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Clearing the flag in finally allows later load attempts whether this fetch
				// succeeded, failed or threw.
				mLoadMore = false;
			}
		}
	};
	
	Runnable run_OpenArea = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// SetAreaList loads the area data; a true result leads to the dialog being shown,
				// and false only dismisses the progress dialog.
				if(as.SetAreaList(Job.this))
				{
					handler.sendEmptyMessage(MSG_SetArea);
				}
				else
				{
					handler.sendEmptyMessage(MSG_SetAreaListFail);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Shows the locally stored hot keywords first for a quick display, then replaces them with
	 * server content when that request succeeds and saves the new content back to history.
	 */
	Runnable run_GetHotSearch = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				String keys = manTool.getHistory(111501, 5000, Job.this);
				mHotJob = createHotSearch(keys);
				
				handler.sendEmptyMessage(Msg_HotLoadSucc);
				
				ResultData data = manTool.GetConstContent(111501);

				if (data.isSucc())
				{
					keys = manTool.readContentXML(data.getData().toString());
					mHotJob = createHotSearch(keys);
					
					handler.sendEmptyMessage(Msg_HotLoadSucc);
					
					//保存到本地历史记录
					SaveToHistoryThread sv = new SaveToHistoryThread(111501, 5000, keys, Job.this);
					sv.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Same two-stage loading as run_GetHotSearch, applied to the help text: first the stored copy,
	 * then the server copy, which is also saved back to history.
	 */
	Runnable loadHelp = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				mHelp = manTool.getHistory(111306, 5000, Job.this);
				
				handler.sendEmptyMessage(Msg_HelpLoadSucc);
				
				ResultData data = manTool.GetConstContent(111306);
				
				if (data.isSucc())
				{
					mHelp = manTool.readContentXML(data.getData().toString());
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
					
					SaveToHistoryThread sv = new SaveToHistoryThread(111306, 5000, mHelp, Job.this);
					sv.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	//===========================线程(end)===========================================================
	
	private class MyURLSpan extends ClickableSpan {
		/**
		 * Holds the keyword itself, because createHotSearch writes each keyword as its own link
		 * target.
		 */
		private String mURL;
		MyURLSpan(String url) {
			mURL = url;
		}

		/**
		 * A tap puts the keyword in the search box, searches for it, and rebuilds the hot-keyword
		 * spans.
		 */
		@Override
		public void onClick(View widget) {
			keys.setText(mURL);
			
			doSearch(mURL);
			
			SetHotQuery();
		}
	}
	
	/**
	 * Splits the input on newlines, skips blank lines, and wraps each keyword in a blue link whose
	 * target is the keyword. For example, "Java\n\nSales" gives two links separated by
	 * non-breaking spaces with the 热门职位 prefix; input with no keywords returns an empty string.
	 */
	private String createHotSearch(String keys)
	{
		String sp[] = keys.split("\n");

		String rt = "";
		
		for(String s : sp)
		{
			if(s.trim().length() < 1) continue;
			
			if(rt.length() > 0) rt += "&nbsp; &nbsp;";
			
			rt += "<a href=\"" + s + "\">" + "<font color='#0080FF'>" + s + "</font>" + "</a>";
		}
		
		if(rt.length() > 0) rt = "热门职位: " + rt;
		
		return rt;
	}
	
	
	private class AfterSetArea implements SetAreaListener
	{
		/**
		 * Updates only the shown city and mCurrentAreaName; a search already in progress keeps its
		 * captured mSearchAreaName.
		 */
		@Override
		public void doAction(SetAreaEvent event)
		{
			mCurrentAreaName = getCityName(event.getAreaName());
			
			txtCity.setText( Html.fromHtml("<u>" + mCurrentAreaName + "</u>"));
				
			btnArea.setText(mCurrentAreaName);
		}
	}
	
    
	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with StatService.onPause in onPause, so the statistics service sees each visit
		// start and end.
		StatService.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
}
