/*
 * Shows two paged question lists: one limited to the logged-in user's number (li_my, lvMy, manMy)
 * and one without that limit (li_all, lvAll, manAll). SearchType 2 or 3 picks which list is
 * visible. Searches and page loads call QuestionSystem.search on background threads and then post
 * message codes to handler. On the UI thread, handler installs adapters, adds or removes the
 * "more" footer by comparing list size with TotalCount, and dismisses the shared progress dialog.
 * A timer moves mCurrentTime forward every ten seconds and rewrites each item's relative time
 * text. refreshCommentCount sends the ids of both lists in one request for comment counts.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.LawyerService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.QuestionListAdapter;
import com.sydara.dgwq.wradapter.QuestionReplyListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyQuestionMain  extends Activity implements View.OnTouchListener,GestureDetector.OnGestureListener {

/**
 * Fed by dispatchTouchEvent and onTouch; its callbacks are this activity's own OnGestureListener
 * methods.
 */
private GestureDetector mGestureDetector;
	
	/**
	 * Thresholds checked in onFling: horizontal travel over 50, vertical drift under 150, and any
	 * nonzero horizontal velocity.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;
	private static final int FLING_MAX_Y_DISTANCE=150;
	
	/**
	 * Message codes for handler. Msg_LoadMy and Msg_LoadAll follow a first-page load,
	 * Msg_RefreshTime comes from the timer, Msg_RefreshList from refreshCommentCount, and
	 * Msg_Error from a failed search.
	 */
	private static final int Msg_Error=-1;
	private static final int Msg_LoadMy = 0;
	private static final int Msg_LoadAll = 1 ;
	private static final int Msg_LoadUnReply=2;
	private static final int Msg_RefreshTime=1000;
	private static final int Msg_RefreshList=1001;
	
	private LinearLayout llResult=null;
	private LinearLayout llSearch=null;
	private LinearLayout llLogin=null;
	private LinearLayout llAsk=null;
	private LinearLayout llTab=null;
	private ListView lvUnReply = null;
	private ListView lvAll = null;
	private ListView lvMy = null;
	private TextView tvMainTitle = null;
	private TextView tvNoResult=null;
	private Button ask = null;
	private Button search = null;
	private Button btnMy=null;
	private Button btnAll=null;
	private Button back = null;
	private Button set = null;
	private Button btnSearch=null;
	private Button btnLogin=null;
	private Button btnReg=null;
	private Button online=null;
	private Button btnLawyerService=null;
	private EditText keys=null;

	private Intent intentPre = null;
	private Intent intent = null;
	private Bundle bundle = null;
	private SharedPreferences sharePre = null;
	private MyApp appState = null;
	private ProgressDialog processDialog = null;

	/**
	 * The runnables assign a new list object to these fields rather than filling the old one, so
	 * each first-page message builds a fresh adapter over the current list.
	 */
	private List<QuestionItem> li_my = Collections.synchronizedList(new ArrayList<QuestionItem>());
	private List<QuestionItem> li_all = Collections.synchronizedList(new ArrayList<QuestionItem>());
	
	/**
	 * manMy and manAll are separate instances, so each query keeps its own TotalCount, KeyPattern
	 * and CurrentTime.
	 */
	private PublicSystem manPub=null;
	private QuestionSystem manMy=null;
	private QuestionSystem manAll=null;
	
	private QuestionReplyListAdapter allAdapter;
	private QuestionListAdapter myAdapter;
	
	private String mainTitle = "";
	/**
	 * Page counters start at 1. A load-more asks for counter plus one and increments the counter
	 * only when that request succeeds.
	 */
	private int pageIndex_UnReply=1;
	private int pageIndex_My=1;
	private int pageIndex_All=1;
	/**
	 * Msg_LoadCaseMore carries an extra page for li_my and Msg_LoadLawMore an extra page for
	 * li_all, each in msg.obj.
	 */
	private final int Msg_LoadCaseMore=100;
	private final int Msg_LoadLawMore=101;
	private final int Msg_LoadItemMore=102;
	private Timer timer;
	
	/**
	 * Request codes matched in onActivityResult.
	 */
	private final int RC_View=1;
	private final int RC_Login=2;
	private final int RC_Add=3;
	private final int RC_Reg=4;
	
	/**
	 * Each list has its own footer instance inflated from the same layout, because one view can be
	 * attached to only one list.
	 */
	private View foot=null;
	private View foot_all=null;
	
	private View header_my=null;
	private View header_all=null;
	private View header_ur=null;

	/**
	 * isSearching blocks re-entry into doSearch until handler handles its next message.
	 * isMySearching and isAllSearching hide the "no result" text while a request is pending.
	 */
	private boolean isSearching=false;
	private boolean isMySearching=false;
	private boolean isAllSearching=false;
	/**
	 * 2 shows lvMy and 3 shows lvAll. The default is replaced by the intent extra and then by
	 * login state in onCreate.
	 */
	private int SearchType=2;
	private String SearchKeys = "";
	/**
	 * These start as a single space so the first comparison with SearchKeys "" fails. For example,
	 * " ".equalsIgnoreCase("") is false, so the first tab switch runs a search.
	 */
	private String My_Last_SearchKeys = " ";
	private String All_Last_SearchKeys = " ";
	private String My_KeyPattern="";
	private String All_KeyPattern="";
	
	/**
	 * Base time for relative timestamps. The timer adds 10000 ms per tick, and SetCurrentTime
	 * replaces it with a positive server time.
	 */
	private long mCurrentTime=new Date().getTime();
	
	/**
	 * Set before a load-more thread starts and cleared in that runnable's finally, so at most one
	 * load-more per list runs at a time.
	 */
	private boolean mLoadMore_My=false;
	private boolean mLoadMore_All=false;
	/**
	 * mLoad_All becomes true once li_all has data. onResume starts other_run again only while this
	 * is false and mSearching_All is false.
	 */
	private boolean mLoad_All=false;
	private boolean mLoad_My=false;
	

	private boolean mSearching_All = false;
	/**
	 * Shared by both lists. When scrolling stops with the last row visible (getCount includes
	 * footer rows), it starts a load-more for the current tab if that tab's list has a footer. It
	 * then re-attaches a footer to either list that has none while its list is shorter than
	 * TotalCount.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (view.getLastVisiblePosition() == view.getCount() - 1) {

					// 判断滑动到了末尾
					
					if(SearchType == 2){
						if(lvMy.getFooterViewsCount() > 0){
							if(mLoadMore_My) return; // 已经有调用点了
						
							mLoadMore_My = true;
							Thread thread = new Thread(run_LoadMyMore);
							thread.start();
						}
					}else if(SearchType == 3){
						if(lvAll.getFooterViewsCount() > 0){
							if(mLoadMore_All) return; // 已经有调用点了
						
							mLoadMore_All = true;
							Thread thread = new Thread(other_LoadMore);
							thread.start();
						}
					}
					
					// Removing before adding keeps the footer from being attached twice to the
					// same list.
					if(lvAll.getFooterViewsCount() < 1){
						if(li_all.size() < manAll.TotalCount){
							lvAll.removeFooterView(foot_all);
							lvAll.addFooterView(foot_all);
						}
					
					}
					if(lvMy.getFooterViewsCount() < 1){
						if(li_my.size() < manMy.TotalCount){
							lvMy.removeFooterView(foot);
							lvMy.addFooterView(foot);
						}
						
					}
					}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			}
	};
	/**
	 * Builds the UI, reads optional extras, starts the ten-second timer, wires every button and
	 * list, picks the starting tab from login state, and starts the first search.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.my_question_main);
		TraceSystem.addTrace(this, "");
		appState = ((MyApp) getApplicationContext());
		manPub=new PublicSystem();

		manMy=new QuestionSystem();
		manAll=new QuestionSystem();
		
		// One dialog is shared by all loads. handler dismisses it after any message it handles.
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");

		// Preference
		sharePre = getSharedPreferences("WorkerRight", MODE_PRIVATE);

		mGestureDetector = new GestureDetector(this);
		
		llResult=(LinearLayout)findViewById(R.id.llResult);
		llSearch=(LinearLayout)findViewById(R.id.llSearch);
		llTab=(LinearLayout)findViewById(R.id.llTab);
		llLogin=(LinearLayout)findViewById(R.id.llLogin);
		llAsk=(LinearLayout)findViewById(R.id.llAsk);
		
		// Needs llResult, so it runs after the layout views are looked up.
		setScreenView();
		
		tvMainTitle=(TextView)findViewById(R.id.tvMainTitle);
		
		tvNoResult=(TextView)findViewById(R.id.tvNoResult);
		lvMy = (ListView) findViewById(R.id.lvMy);
		lvAll = (ListView) findViewById(R.id.lvAll);

		boolean showBack = false;
		
		intent =this.getIntent();
		bundle = intent.getExtras();

		// Extras are optional. Missing keys leave SearchType at 2 and the back button hidden.
		if (bundle != null) {
			mainTitle = bundle.getString("mainTitle");
			
			SearchType = bundle.getInt("SearchType", 2);
			
			showBack = bundle.getBoolean("showBack", false);
		}
		
		// First tick after 10 s, then every 10 s, on the timer's own thread. The tick rewrites
		// item strings there and posts Msg_RefreshTime so the adapters redraw on the UI thread.
		// onDestroy cancels the timer.
		timer = new Timer();
		timer.scheduleAtFixedRate( new TimerTask(){
			 @Override
			 public void run(){
				 mCurrentTime=mCurrentTime+10000;
				 RefreshTimeView(li_my);
				 RefreshTimeView(li_all);
				 handler.sendEmptyMessage(Msg_RefreshTime);		 
			 }
		}, 10000, 10000);
		
		// Opens the ask screen for RC_Add. An OK result switches to tab 2 and searches again.
		online = (Button) findViewById(R.id.online);
		online.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ve) {
				intent = new Intent(MyQuestionMain.this, AskLawyerMain.class);
				startActivityForResult(intent, RC_Add);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});
		
		//获取律师服务按钮。
		btnLawyerService = (Button) findViewById(R.id.btnLawyerService);
		btnLawyerService.setOnClickListener(new View.OnClickListener() { //注册按钮监听
			@Override
			public void onClick(View v) {
				intent = new Intent(MyQuestionMain.this, LawyerService.class); //新建跳转界面类
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});
		
		// The "my" tab needs a user number of at least 1; otherwise it shows a toast and opens
		// login without waiting for a result. keys is looked up further below, which works because
		// this listener only runs after onCreate has returned.
		btnMy=(Button)findViewById(R.id.btnMy);
		btnMy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(appState.getPNo() <1){
					Toast.makeText(MyQuestionMain.this, "必须登录才能看我的问题", Toast.LENGTH_SHORT).show();
					intent = new Intent(MyQuestionMain.this, Login.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);	
					return;
				}	
				
	    		hideInput();
	    		keys.clearFocus();
	    		SearchType=2;
	    		SetSearchTypeView();
	    		
	    		String sKey=keys.getText().toString();
				// Reloads only when the keys last used for li_my differ from SearchKeys, ignoring
				// case. doSearch then reloads both lists.
				if(!My_Last_SearchKeys.equalsIgnoreCase(SearchKeys)){
					lvMy.setVisibility(View.GONE);
					doSearch(SearchKeys);
				}

				//批量取留言的条数
				Thread tRefreshCommentCount= new Thread(refreshCommentCount);
				// Comment counts are fetched again on every tab switch.
				tRefreshCommentCount.start() ;
			}
		});
		
		btnAll=(Button)findViewById(R.id.btnAll);
		btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		hideInput();
	    		keys.clearFocus();
	    		SearchType=3;
	    		SetSearchTypeView();
	    		
	    		String sKey=keys.getText().toString();
				if(!All_Last_SearchKeys.equalsIgnoreCase(SearchKeys)){
					
					lvAll.setVisibility(View.GONE);
					doSearch(SearchKeys);
				}
				
				//批量取留言的条数
				Thread tRefreshCommentCount= new Thread(refreshCommentCount);
				tRefreshCommentCount.start() ;
			}
		});
		
		btnSearch=(Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		hideInput();
	    		String strKeys=keys.getText().toString();
	    		keys.clearFocus();
	    		// Stored in the field before searching because the background runnables read
	    		// SearchKeys, not the EditText.
	    		SearchKeys = strKeys;
	    		doSearch(SearchKeys);
			}
		});
		
		keys=(EditText)findViewById(R.id.keys);
		keys.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter triggers a search, so one press searches once.
				if(keyCode== KeyEvent.KEYCODE_ENTER &&event.getAction() == KeyEvent.ACTION_UP){
					String strKeys=keys.getText().toString();
		    		SearchKeys = strKeys;
		    		doSearch(SearchKeys);
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});
		
		back = (Button) findViewById(R.id.back);
		// Hidden unless the caller passed showBack true.
		back.setVisibility(showBack ? View.VISIBLE : View.GONE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ve) {
				intent = new Intent(MyQuestionMain.this, Set.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ve) {
				intent = new Intent(MyQuestionMain.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});

		
		btnLogin=(Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLogin();
			}
		});
		
		btnReg=(Button)findViewById(R.id.btnReg);
		btnReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyQuestionMain.this,  Register.class);
				Bundle b = new Bundle();
				intent.putExtras(b);
				// An OK result from registration opens login in onActivityResult.
				startActivityForResult(intent, RC_Reg);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		LayoutInflater mLinf;
		mLinf = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so addFooterView can attach it later.
		foot = mLinf.inflate(R.layout.list_more, null, false);
		foot_all = mLinf.inflate(R.layout.list_more, null, false);
		
		mLinf = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		header_all = mLinf.inflate(
				R.layout.search_list_header,null, false);
		header_all.setFocusable(false);
		header_all.setClickable(false);
		
		mLinf = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		header_my = mLinf.inflate(
				R.layout.search_list_header,null, false);
		header_my.setFocusable(false);
		header_my.setClickable(false);
		
		
		mLinf = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		header_ur = mLinf.inflate(
				R.layout.search_list_header,null, false);
		header_ur.setFocusable(false);
		header_ur.setClickable(false);

		// Shared by both footers; it loads the next page of whichever tab is current.
		View.OnClickListener footClick = new View.OnClickListener() {// 点击 “更多”事件监听
					@Override
					public void onClick(View v) {
						// Shown before the running-load check, so a second tap still shows the
						// dialog until the running load's message dismisses it.
						processDialog.show();
						if(SearchType==2){
							if(mLoadMore_My) return;
							mLoadMore_My = true;
							Thread thread = new Thread(run_LoadMyMore);
							thread.start();
						}else if(SearchType==3){
							if(mLoadMore_All) return;
							mLoadMore_All = true;
							Thread thread = new Thread(other_LoadMore);
							thread.start();
						}
					}
		};
		foot.setOnClickListener(footClick);
		foot_all.setOnClickListener(footClick);
		
		lvMy.setOnScrollListener(scrollListener);
		// 设置ListView的点击事件监听，条目被点击后的动作在这里！
		lvMy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions outside li_my, such as the footer row, return early. A valid row opens
				// the detail screen with My_KeyPattern and isMy true.
				int index = arg2;

				if (index < 0) {
					return;
				}
				
				if(li_my == null || li_my.isEmpty()) return;
				if(index >= li_my.size()) return;
				
				// Reached only when the adapter reports fewer rows than li_my holds; it then loads
				// more instead of opening an item.
				if (index >= myAdapter.getCount()) {
					if(lvMy.getFooterViewsCount() > 0 && !mLoadMore_My){
						mLoadMore_My = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadMyMore);
						thread.start();
						lvMy.clearFocus();
					}

				} else {
					// getPkid is the id passed to QuestionDetail.
					QuestionItem viewItem = li_my.get(index);
					if(viewItem != null){
						ViewQuestion(viewItem.getPkid(),My_KeyPattern,true);
					}
					 
				}
			}
		});
		
		lvAll.setOnScrollListener(scrollListener);
		// 设置ListView的点击事件监听，条目被点击后的动作在这里！
		lvAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				int index = arg2;

				if (index < 0) {
					return;
				}
				
				if(li_all == null || li_all.isEmpty()) return;
				if(index >= li_all.size()) return;
				
				// Same as the lvMy branch, using allAdapter, other_LoadMore and mLoadMore_All.
				if (index >= allAdapter.getCount()) {
					if(lvAll.getFooterViewsCount() > 0 && !mLoadMore_All){
						mLoadMore_All = true;
						processDialog.show();
						Thread thread = new Thread(other_LoadMore);
						thread.start();
						lvAll.clearFocus();
					}
					
				} else {
					QuestionItem viewItem = li_all.get(index);
					if(viewItem != null){
						ViewQuestion(viewItem.getPkid(),All_KeyPattern,false);
					}
				}
			}
		});
		
		// Login state overrides any SearchType from the extras: no user number (below 1) starts on
		// tab 3, otherwise tab 2.
		int userPNo=appState.getPNo();
		if(userPNo<1){
			SearchType=3;
		}else {
			SearchType=2;
		}
		SetSearchTypeView();
		tvNoResult.setVisibility(View.GONE);
		llLogin.setVisibility(View.GONE);
		llSearch.setVisibility(View.VISIBLE);
		llTab.setVisibility(View.VISIBLE);
		
		// search() starts my_run only for a logged-in user, but other_run always.
		processDialog.show();
		this.search();
	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks so nothing more is posted to handler after the activity is destroyed.
		timer.cancel();
	}
	
	/**
	 * Unlike doSearch, it keeps the current lists and page counters, and it does not check or set
	 * isSearching.
	 */
	private void search() {
		int userPNo=appState.getPNo();
		if(userPNo >0){
			Thread thread = new Thread(my_run);
			thread.start();
		}
		
		Thread tAll = new Thread(other_run);
		tAll.start();
	}
	
	/**
	 * Started for RC_Login so a successful login can reload li_my in onActivityResult.
	 */
	private void openLogin(){
		Intent intent = new Intent(this,  Login.class);
		bundle=new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Login);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	
	/**
	 * Runs on the timer thread. Each item's post and reply times are formatted against
	 * mCurrentTime by Util.getTimeText; a time of zero or less becomes an empty string.
	 */
	private void RefreshTimeView(List<QuestionItem> list)
	{
		if(list == null || list.size() < 1) return;
		for(int index=0;index<list.size();index++){
			QuestionItem qi=list.get(index);
			if(qi.getPostTime() > 0){
				qi.setCustomPostTime(Util.getTimeText(qi.getPostTime(), mCurrentTime));
			}else{
				qi.setCustomPostTime("");
			}
			
			if(qi.getReplyTime()>0){
				qi.setCustomReplyTime(Util.getTimeText(qi.getReplyTime(), mCurrentTime));
			}else{
				qi.setCustomReplyTime("");
			}
		}
	}
	
	/**
	 * Opens QuestionDetail in view-only mode with the item id, the server's key pattern for
	 * highlighting, and which list the item came from.
	 */
	private void  ViewQuestion(int nPKID,String strKeyPattern,boolean isMy){
		bundle=new Bundle();
		bundle.putInt("id",nPKID);
		bundle.putInt("dataType",1007);
		bundle.putString("KeyPattern",strKeyPattern);
		bundle.putString("mainTitle", "查看提问");	//标题
		bundle.putBoolean("isOnlyView",true);
		bundle.putBoolean("isMy",isMy);
		bundle.putBoolean("allowSaveHistory", true);
		
		intent = new Intent(MyQuestionMain.this, QuestionDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);
		
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and adapters.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_LoadUnReply:
				break;
			// First page of li_my arrived. The keys, KeyPattern and server time are recorded, and
			// the button label gets the total, e.g. "(12)".
			case Msg_LoadMy:
				
				isMySearching=false;

				My_Last_SearchKeys=SearchKeys;
				My_KeyPattern=manMy.KeyPattern;
				SetCurrentTime(manMy.CurrentTime);
				
				btnMy.setText(getString(R.string.ask_search_my_question)+"("+manMy.TotalCount+")");
				
				// An empty result moves the view to tab 3.
				if (li_my.size()<1) {
					SearchType=3;
					SetSearchTypeView();
					
				} else {
					
					// The footer stays while pages remain. For example, 20 loaded of 45 keeps
					// "more"; 45 of 45 removes it.
					if (li_my.size() < manMy.TotalCount) {

						lvMy.removeFooterView(foot);
						lvMy.addFooterView(foot);
					}else{
						lvMy.removeFooterView(foot);
					}
					
				myAdapter = new QuestionListAdapter(
					MyQuestionMain.this, li_my);
				lvMy.setAdapter(myAdapter);
					if(SearchType==2){
						SetSearchTypeView();
					}

					mLoad_My=true;
				}

				break;
			// First page of li_all arrived; same flow as Msg_LoadMy, but an empty result keeps the
			// current tab and the label shows no count.
			case Msg_LoadAll:
				
				isAllSearching=false;
				
				All_Last_SearchKeys=SearchKeys;
				All_KeyPattern=manAll.KeyPattern;
				SetCurrentTime(manAll.CurrentTime);
				
				btnAll.setText(getString(R.string.ask_search_other_question));
				
				if (li_all.size()<1) {
					if(SearchType==3){
						SetSearchTypeView();
					}
					
				} else {
					
					if (li_all.size() < manAll.TotalCount) {
						lvAll.removeFooterView(foot_all);
						lvAll.addFooterView(foot_all);
					}else{
						lvAll.removeFooterView(foot_all);
					}
					
					allAdapter = new QuestionReplyListAdapter(
							MyQuestionMain.this,  li_all,-1);
						lvAll.setAdapter(allAdapter);
						if(SearchType==3){
							SetSearchTypeView();
						}

					mLoad_All=true;
				}
				
				break;
			// Appends the extra page. The footer goes once the total is reached, e.g. 40 + 5 = 45
			// of 45. It relies on allAdapter built by an earlier Msg_LoadAll.
			case Msg_LoadLawMore:
				li_all.addAll((List<QuestionItem>)msg.obj);
				
				 if(li_all.size()>=manAll.TotalCount) {
					 
					 lvAll.removeFooterView(foot_all);
				 }

				SetCurrentTime(manAll.CurrentTime);
				allAdapter.notifyDataSetChanged();
				break;
			// Same as Msg_LoadLawMore for li_my, myAdapter and foot.
			case Msg_LoadCaseMore:
				li_my.addAll((List<QuestionItem>)msg.obj);
				
				 if(li_my.size()>=manMy.TotalCount) {
					 lvMy.removeFooterView(foot);// 如果达到总数量，就删除“更多”
				 }
				
				SetCurrentTime(manMy.CurrentTime);
				myAdapter.notifyDataSetChanged();
				break;
			// Redraws whichever adapters exist; item text was already updated by the posting
			// thread.
			case Msg_RefreshList:
			case Msg_RefreshTime:
				if(allAdapter != null) allAdapter.notifyDataSetChanged();
				if(myAdapter != null) myAdapter.notifyDataSetChanged();
				break;
			// Hides the visible list only when it is still empty, then shows a network toast.
			case Msg_Error:
				if(lvMy.getVisibility()==View.VISIBLE){
					if(li_my.size()<=0) lvMy.setVisibility(View.GONE);
				}else if(lvAll.getVisibility()==View.VISIBLE){
					if(li_all.size()<=0)lvAll.setVisibility(View.GONE);
				}
				tvNoResult.setVisibility(View.GONE);
				Toast.makeText(MyQuestionMain.this,getString(R.string.network_error), Toast.LENGTH_SHORT)
		  		 .show();
				break;
			}

			// Runs for every message, including timer ticks, so the guard is released and the
			// dialog closed on any reply.
			isSearching = false;
			processDialog.dismiss();
		}
	};

	/**
	 * Fetches the page after pageIndex_My with the same filter as my_run and posts it as
	 * Msg_LoadCaseMore. The finally block clears mLoadMore_My even when search throws.
	 */
	Runnable run_LoadMyMore = new Runnable() {
  	 @Override
  	 public void run() {
  		 try{
	 		 int nCaseID=-1;
	 		 int nPoliceType=-1;
	 		 boolean isProceed=false;
	 		 int nPostPNo = appState.getPNo();
	 		 int nAuditFlag = -1;
	 		 
	 		 // The arguments match my_run except the page number. nPostPNo limits results to the
	 		 // logged-in user.
	 		 ResultData rdt= manMy.search(SearchKeys,nCaseID,nPoliceType,isProceed,nPostPNo,false,pageIndex_My+1,nAuditFlag);

	    		
	            if(rdt.isSucc()){
	           	 List<QuestionItem> more = (List<QuestionItem>)rdt.getData();	 
	                
                // Incremented only on success, so a failed page is requested again next time.
                pageIndex_My++;
                
	           	 handler.obtainMessage(Msg_LoadCaseMore, more).sendToTarget();
	            }else{
	           	 handler.sendEmptyMessage(Msg_Error);
	            }	
  		 }catch(Exception ex){
  			 ex.printStackTrace();
  		 }
  		 finally{
	          	mLoadMore_My=false; 
	         } 
  	 }
	};
	
	/**
	 * Loads page 1 of li_my. It replaces the list on the background thread before posting, and on
	 * failure it leaves an empty list and posts Msg_Error.
	 */
	Runnable my_run = new Runnable() {
    	 @Override
    	 public void run() {
    		 try {
    			 
    			 int nCaseID=-1;
    			 int nPoliceType=-1;
    			 boolean isProceed=false;
    			 int nPostPNo = appState.getPNo();
    			 int nAuditFlag = -1;
    			 
    			 ResultData rdt= manMy.search(SearchKeys,nCaseID,nPoliceType,isProceed,nPostPNo,false,1,nAuditFlag);
    			 
    			 if(rdt.isSucc()){	
    				 // Assigned before the message is sent, so handler reads the new list.
    				 li_my = Collections.synchronizedList((List<QuestionItem>)rdt.getData());
    				 pageIndex_My=1;
    				 handler.sendEmptyMessage(Msg_LoadMy);

                 }else{

                	 li_my =Collections.synchronizedList(new ArrayList<QuestionItem>());
                	 
                	 handler.sendEmptyMessage(Msg_Error);
                	}
    			 
    		} catch (Exception e) {

    			e.printStackTrace();
    		}

    	}
    };
	
	/**
	 * Fetches the page after pageIndex_All for li_all with no poster filter (-1) and posts
	 * Msg_LoadLawMore.
	 */
	Runnable other_LoadMore = new Runnable() {
	  	 @Override
	  	 public void run() {
	  		 try{
		  		 appState.getPNo();
		  		 boolean isProceed=false;
		  		int nAuditFlag = -1;
	    		ResultData rdt= manAll.search(SearchKeys,1,-1,isProceed,-1,false,pageIndex_All+1,nAuditFlag);

	            if(rdt.isSucc()){	

	            	List<QuestionItem> more = (List<QuestionItem>)rdt.getData();
	            	
	           	 	
	            	pageIndex_All ++;
	           	
	           	 	handler.obtainMessage(Msg_LoadLawMore, more).sendToTarget();
	            }else{
	           	 handler.sendEmptyMessage(Msg_Error);
	            }	
	  		 }catch(Exception ex){
	  			 ex.printStackTrace();
	  		 }
	  		 
	  		 finally{
	  		 	mLoadMore_All=false;
	  		 }
	  	 }
		};

    /**
     * Loads li_all at the current pageIndex_All, which doSearch resets to 1. mSearching_All stays
     * true for the whole request so onResume does not start a second one.
     */
    Runnable other_run = new Runnable() {
    	 @Override
    	 public void run() {
    		 try {
    		 mSearching_All = true;
    		 appState.getPNo();
    		 boolean isProceed=false;
    		int nAuditFlag = -1;
    		 
    		ResultData rdt= manAll.search(SearchKeys,1,-1,isProceed,-1,false,pageIndex_All,nAuditFlag);

    			
    			 if(rdt.isSucc()){
    				 li_all = Collections.synchronizedList((List<QuestionItem>)rdt.getData());

	                 
    				 handler.sendEmptyMessage(Msg_LoadAll);

                 }else{

                	 li_all = Collections.synchronizedList(new ArrayList<QuestionItem>());
                     handler.sendEmptyMessage(Msg_Error);
                	}
    		} catch (Exception e) {

    			e.printStackTrace();
    		}finally{
    			mSearching_All = false;
    		}

    	}
    };
    
	/**
	 * Full reload of both lists with the current SearchKeys; ignored while a previous doSearch is
	 * unanswered.
	 */
	private void doSearch(String strKeys) {
		if (isSearching)
			return;
		initView();
		isSearching = true;
		isMySearching=true;
		isAllSearching=true;
		processDialog.show();
		
		// The li_my reload runs only for a logged-in user. The list is emptied first so
		// SetSearchTypeView shows nothing stale while the request runs.
		if(appState.getPNo()>0){
			li_my =Collections.synchronizedList(new ArrayList<QuestionItem>());
			pageIndex_My=1;
			Thread tMy = new Thread(my_run);
			tMy.start();
		}
		
		// li_all is always reset to page 1 before other_run starts.
		li_all =Collections.synchronizedList(new ArrayList<QuestionItem>());
		pageIndex_All=1;
		Thread tAll = new Thread(other_run);
		tAll.start();
	}
	
	/**
	 * Drops the count that Msg_LoadMy put into the "my" label.
	 */
	private void initView(){
		tvNoResult.setVisibility(View.GONE);
		btnMy.setText(getString(R.string.ask_search_my_question));
		btnAll.setText(getString(R.string.ask_search_other_question));
	}
	
	/**
	 * Highlights the selected tab button and shows its list only when that list has items. An
	 * empty list shows the "no result" text unless a search for it is still pending. The other
	 * list is always hidden.
	 */
	private void SetSearchTypeView(){
		final int nWhite = getResources().getColor(R.color.white);
		final int nBlack  = getResources().getColor(R.color.black);
		switch(SearchType){

		case 2:
			btnMy.setBackgroundResource(R.drawable.search_result_type_left_sel);
			btnMy.setTextColor(nWhite);
			
			btnAll.setBackgroundResource(R.drawable.search_result_type_right);
			btnAll.setTextColor(nBlack);
				if(li_my.size()>0){
					lvMy.setVisibility(View.VISIBLE);
					tvNoResult.setVisibility(View.GONE);
				}else{
					lvMy.setVisibility(View.GONE);
					if(!isMySearching){
						tvNoResult.setVisibility(View.VISIBLE);
						tvNoResult.setText("没有搜索到我的问题");
					}
					
				}
				lvAll.setVisibility(View.GONE);
			break;
		case 3:
			btnAll.setBackgroundResource(R.drawable.search_result_type_right_sel);
			btnAll.setTextColor(nWhite);
			
			btnMy.setBackgroundResource(R.drawable.search_result_type_left);
			btnMy.setTextColor(nBlack);
				if(li_all.size()>0){
					lvAll.setVisibility(View.VISIBLE);
					tvNoResult.setVisibility(View.GONE);
				}else{
					lvAll.setVisibility(View.GONE);
					if(!isAllSearching){
						tvNoResult.setVisibility(View.VISIBLE);
						tvNoResult.setText("没有搜索到他人的问题");
					}
				}
				lvMy.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Non-positive server times are ignored, so the timer's base never falls back to zero.
	 */
	private void SetCurrentTime(long time){
		if(time>0){
			mCurrentTime=time;
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();	
	}
	
	private void hideInput(){
		//隐藏键盘。
		Util.hideSoftInput(MyQuestionMain.this);
	}
	
	@Override  
     public void onConfigurationChanged(Configuration newConfig) {  
         super.onConfigurationChanged(newConfig);  
         setScreenView();
     } 
	
	/**
	 * Only the first back event (repeat count 0) finishes the activity with the slide-out
	 * animation; super is still called either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    //getRepeatCount()为获取短按次数，防止长按连击
	    if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0) {

	    	finish();
			overridePendingTransition(0, R.anim.left2right);
	    }

	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Util.ScreenOrient returning 1 picks sub_bg_main; any other value picks the landscape
	 * drawable. It is rerun on configuration changes.
	 */
	private void setScreenView(){
    	if(Util.ScreenOrient(this) == 1){
    		llResult.setBackgroundResource(R.drawable.sub_bg_main);
    	}else{ 
    		llResult.setBackgroundResource(R.drawable.sub_bg_main_land);
    	}
    }
	
	/**
	 * Handles results from login, ask and register. On RESULT_OK, data is expected to carry
	 * extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		if (requestCode == RC_View) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				Bundle bunde = data.getExtras();
				boolean isReplyed = bunde.getBoolean("replyed", false);
				int nID = bunde.getInt("id", 0);
				
				break;
			}
		}else if(requestCode==RC_Login){
			if(resultCode==Activity.RESULT_OK){
				boolean isLogined=false;
				Bundle bundle = data.getExtras();
				isLogined=bundle.getBoolean("isLogined",false);
				
				// After login, the search bar and tabs are shown again and li_my is loaded.
				// MainTab.RefreshTab is set as a flag for MainTab.
				if(isLogined){
					llSearch.setVisibility(View.VISIBLE);
					llTab.setVisibility(View.VISIBLE);
					
					processDialog.show();
					Thread thread = new Thread(my_run);
					thread.start();
					
					
					MainTab.RefreshTab = true;
				}
			}
		}else if(requestCode==RC_Add){
			// 从发表返回。
			if(resultCode==Activity.RESULT_OK){
				
				// After a new question is posted, the view switches to tab 2 and both lists are
				// reloaded.
				SearchType=2;
	    		SetSearchTypeView();
	    		
				lvAll.setVisibility(View.GONE);
				
				this.doSearch(this.SearchKeys);
			}
		}else if(requestCode==RC_Reg){
			// Successful registration goes straight to the login screen.
			if(resultCode==Activity.RESULT_OK){
				this.openLogin();
			}
		}
	}

	/**
	 * Forwards touches on a view using this listener to the gesture detector.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return this.mGestureDetector.onTouchEvent(arg1);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Left swipe means start x exceeds end x by more than 50 with vertical drift under 150.
		// For example, x 300 to 200 with y 400 to 450 qualifies.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(e1.getY() - e2.getY()) < FLING_MAX_Y_DISTANCE				
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 向左滑
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(e1.getY() - e2.getY()) < FLING_MAX_Y_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 向右滑
		}
		return false;
	}
	

	@Override  
	public void onLongPress(MotionEvent e) {  
	}  
	@Override  
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  
			float distanceY) {  
		return false;  
	}  
	@Override  
	public void onShowPress(MotionEvent e) {  
	}  
	@Override  
	public boolean onSingleTapUp(MotionEvent e) {  
		return false;  
	}  
	
	/**
	 * Every touch reaches the detector first, even over the lists; super's result is returned so
	 * child views still get the event.
	 */
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev){  
		 this.mGestureDetector.onTouchEvent(ev);   
         return super.dispatchTouchEvent(ev);   
    } 
	
	/**
	 * Moves one tab right (2 to 3) or left (3 to 2) and reloads only when that tab's stored keys
	 * differ from SearchKeys.
	 */
	private void DirectTab(boolean isToRight){
		if(isToRight){
			if(SearchType == 2){
					SearchType ++;
					SetSearchTypeView();
					if(!All_Last_SearchKeys.equalsIgnoreCase(SearchKeys)){
						lvAll.setVisibility(View.GONE);
						doSearch(SearchKeys);
					}
			}  
		}else{

			if(SearchType == 3){
				SearchType --;
				SetSearchTypeView();
				if(!My_Last_SearchKeys.equalsIgnoreCase(SearchKeys)){
					lvMy.setVisibility(View.GONE);
					doSearch(SearchKeys);
				}
				
			} 
		}
	}
	/**
	 * Pairs StatService.onPause with the onResume call below.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// For a logged-in user, search() runs again when the result area is hidden.
		// MainTab.RefreshTab is set when the user is a lawyer.
		if(appState.getPNo() > 0){
			if(llResult.getVisibility() == View.GONE){
				this.search();
			}
			
			if(appState.isLawyer())	MainTab.RefreshTab=true;
		}else{
			SearchType=3;
			SetSearchTypeView();
		}
		
		// li_my is reloaded on every resume for a logged-in user, in addition to any search()
		// above.
		if(appState.getPNo() >0){
			Thread thread = new Thread(my_run);
			thread.start();
			
		}
		
		//批量取留言的条数
		Thread tRefreshCommentCount= new Thread(refreshCommentCount);
		tRefreshCommentCount.start() ;
		
		// li_all is reloaded only if it has never loaded and no other_run is in progress.
		if(!mLoad_All && !mSearching_All){
			Thread tAll = new Thread(other_run);
			tAll.start();
		}
	}

	/**
	 * true shows the search, tab, result and ask panels and hides the login panel; false does the
	 * reverse.
	 */
	private void viewContent(boolean viewFlag){
		if(viewFlag){
			llLogin.setVisibility(View.GONE);
			llSearch.setVisibility(View.VISIBLE);
			llTab.setVisibility(View.VISIBLE);
			llResult.setVisibility(View.VISIBLE);
			llAsk.setVisibility(View.VISIBLE);
		}else{
			llLogin.setVisibility(View.VISIBLE);
			llSearch.setVisibility(View.GONE);
			llTab.setVisibility(View.GONE);
			llResult.setVisibility(View.GONE);
			llAsk.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * 批量获取留言条数。
	 */
	Runnable refreshCommentCount = new Runnable() {
		@Override
   	 	public void run() {
    	 	// Joins the ids of both lists into one comma list. For example, ids 5 and 9 in li_my
    	 	// and 12 in li_all give "5,9,12". It makes one request and copies counts back by id.
    	 	try{
    	 		String vItemPNos = "";
    	 		
    	 		if(li_my != null && li_my.size() > 0){
    	 			for(int index =0;index < li_my.size();index++){
    	 				vItemPNos += li_my.get(index).getPkid() + ",";
    	 			}
    	 		}
    	 		
    	 		if(li_all != null && li_all.size() > 0){
    	 			for(int index =0;index < li_all.size();index++){
    	 				vItemPNos += li_all.get(index).getPkid() + ",";
    	 			}
    	 		}
    	 		
    	 		// Both lists empty means nothing to ask for.
    	 		if(vItemPNos.trim().length() < 1) return;
    	 		
    	 		//去掉最后的","
    	 		if(vItemPNos.endsWith(",")){
    	 			// Drops the trailing comma, so "5,9,12," becomes "5,9,12".
    	 			vItemPNos = vItemPNos.substring(0,vItemPNos.length() - 1);
    	 		}
    	 		
    	 		// manMy serves the request for both lists.
    	 		ResultData rd = manMy.getCommentCountList(vItemPNos);
    	 		
    	 		if(rd.isSucc()){
    	 			
    	 			// The result is keyed by id as a string, so each lookup converts getPkid with
    	 			// String.valueOf.
    	 			Hashtable<String,Integer> items = (Hashtable<String,Integer>)rd.getData();
    	 			
    	 			if(li_my != null && li_my.size() > 0){
    	    	 		
    	 				for(int index =0;index < li_my.size();index++){
    	 				QuestionItem item = li_my.get(index);
    	 				Integer nNewComment = items.get(String.valueOf(item.getPkid()));
    	 				
    	 				// Items without an entry keep their current count.
    	 				if(nNewComment!=null){
    	 					
    	 					item.setCommentCount(nNewComment);
    	 				}
    	 				
    	 			}
    	 		}
    	    	 		
	 			if(li_all != null && li_all.size() > 0){
	 				for(int index =0;index < li_all.size();index++){
	 					QuestionItem item = li_all.get(index);
	 					Integer nNewComment = items.get(String.valueOf(item.getPkid()));
	 				
	 					if(nNewComment!=null){
	 						item.setCommentCount(nNewComment);
	 					}
	 				}
	 			}
    	 			
    	 			// handler redraws both adapters on the UI thread.
    	 			handler.sendEmptyMessage(Msg_RefreshList);
    	 		}
    	 	}catch(Exception ex){
    	 		ex.printStackTrace();
    	 	}
		}
   	 	 
	};
}
