/*
 * Runs the question search screen: a keyword box with a local search history and a row of
 * hot-search links, swapped for a paged result list once a search succeeds. Network and database
 * work runs on plain worker threads that write shared fields (li_all, li_keys, pageIndex_All,
 * mHotSearch) and then post a message code to handler, which updates all views on the main thread.
 * search() validates the text and calls doSearch, which resets the list and page and starts
 * other_run for page one. Later pages come from other_LoadMore and are appended by the
 * Msg_LoadAllMore branch. A Timer and onResume keep relative times and comment counts current.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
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

import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.QuestionReplyListAdapter;
import com.sydara.dgwq.wradapter.SearchHistoryListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QuestionSearch extends Activity {
	/**
	 * Message codes posted to handler by the worker threads and the timer; Msg_RefreshTime and
	 * Msg_RefreshList share one branch that only redraws the result list.
	 */
	private static final int Msg_Error = -1;
	private static final int Msg_LoadAll = 1;
	private static final int Msg_LoadAllMore = 101;
	private static final int Msg_RefreshTime = 1000;
	private static final int Msg_RefreshList = 1001;
	private static final int Msg_HotLoadSucc = 301;
	private static final int Msg_HistoryLoadSucc = 302;
	
	/**
	 * Request codes compared in onActivityResult to pick the follow-up step when a child screen
	 * returns.
	 */
	private static final int RC_View = 1;
	private static final int RC_Login = 2;
	private static final int RC_Add = 3;
	private static final int RC_Reg = 4;
	
	private MyApp appState;
	private SharedPreferences sharePre;
	private ProgressDialog processDialog;
	private QuestionSystem manAll;
	private DatabaseManager db;
	/**
	 * Set by doSearch and cleared at the end of every handler message, so a second search cannot
	 * start while the first is waiting for its reply.
	 */
	private boolean isSearching = false;
	/**
	 * Query of the current search; other_run and other_LoadMore both read it, so extra pages
	 * always belong to the same keywords.
	 */
	private String SearchKeys = "";
	private String All_Last_SearchKeys = " ";
	/**
	 * Key pattern returned with the first page, passed on to the detail screen when a result is
	 * opened.
	 */
	private String All_KeyPattern = "";
	
	private View foot;
	private View footHistory;
	private View header_all;
	
	private EditText edtKeys;
	private Button btnDel;
	private Button btnSearch;
	private Button back;
	private TextView txtQuery;
	
	private LinearLayout llCondition;
	private ListView lvHistory;
	private ListView lvAll = null;
	private SearchHistoryListAdapter keysAdapter;
	private QuestionReplyListAdapter allAdapter;
	
	/**
	 * Synchronized because the UI thread, the worker threads and the Timer thread all read it;
	 * other_run replaces the whole reference instead of clearing it.
	 */
	private List<QuestionItem> li_all = Collections.synchronizedList(new ArrayList<QuestionItem>());
	/**
	 * Replaced by whatever list the database returns in run_GetSearchHistory.
	 */
	private List<String> li_keys = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * One-based number of the last page loaded; it moves forward only after a load-more succeeds,
	 * and the scroll listener stops at page 10.
	 */
	private int pageIndex_All = 1;
	
	/**
	 * Reference "now" for relative post and reply times: it starts at the device clock, is
	 * replaced by server time through SetCurrentTime, and is advanced by the timer.
	 */
	private long mCurrentTime = new Date().getTime();
	private Timer timer;
	/**
	 * Set before other_LoadMore starts and cleared in its finally block, so at most one load-more
	 * request is in flight.
	 */
	private boolean mLoadMore_All = false;
	private boolean mLoad_All = false;
	private boolean mSearching_All = false;
	
	private ToolSystem manTool;
	/**
	 * HTML built by createHotSearch and rendered by SetHotQuery.
	 */
	private String mHotSearch = "";
	
	/**
	 * Loads hot searches in two steps: the stored copy for id 111500 is shown at once, then fresh
	 * content is fetched, shown again and stored in the background by SaveToHistoryThread. Each
	 * display goes through handler because SetHotQuery touches views.
	 */
	Runnable run_GetHotSearch = new Runnable() {
		public void run() {
			try {
				String content = manTool.getHistory(111500, 5000, QuestionSearch.this);
				mHotSearch = createHotSearch(content);
				
				handler.sendEmptyMessage(Msg_HotLoadSucc);//先显示出来
				
				ResultData idata = manTool.GetConstContent(111500);
				// If the fresh fetch fails, the stored copy already shown stays on screen.
				if(idata.isSucc()){
					content = manTool.readContentXML(idata.getData().toString());
					mHotSearch = createHotSearch(content);
					handler.sendEmptyMessage(Msg_HotLoadSucc);//刷新
					
					SaveToHistoryThread thread = new SaveToHistoryThread(111500, 5000, content, QuestionSearch.this);
					thread.start();
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	};
	
	/**
	 * Reads the saved keywords of history type 1 off the main thread; the Msg_HistoryLoadSucc
	 * branch rebuilds the list and its footer.
	 */
	Runnable run_GetSearchHistory = new Runnable() {
		public void run() {
			li_keys = db.getAllSearchHistoryKeys(1);
			//交给handler处理
			System.out.println("keys count:" + li_keys.size());
			handler.sendEmptyMessage(Msg_HistoryLoadSucc);
		}
	};
	
	/**
	 * 处理分页
	 */
	private OnScrollListener scrollListener = new OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Acts only when scrolling stops with the last row visible; while the "more" footer is
			// attached, that last row is the footer.
			if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1){
				// The toast only warns; whether another page is fetched depends on the footer
				// check below.
				if(pageIndex_All >= 10){
					Toast.makeText(QuestionSearch.this, "只能看前10页的问题", Toast.LENGTH_SHORT).show();
				}
				// An attached footer means more pages remain; mLoadMore_All keeps a second fetch
				// from starting before the first finishes.
				if(lvAll.getFooterViewsCount() > 0){
					if(mLoadMore_All){
						return;
					}else{
						mLoadMore_All = true;
					}
					Thread t = new Thread(other_LoadMore);
					t.start();
				}
				// Re-attaches the footer when it is missing but rows remain below TotalCount and
				// fewer than 10 pages are loaded.
				if(lvAll.getFooterViewsCount() < 1 && li_all.size() < manAll.TotalCount && pageIndex_All < 10){
					lvAll.removeFooterView(foot);
					lvAll.addFooterView(foot);
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	/**
	 * Created on the main thread, so every branch may change views; worker threads only post codes
	 * or an object here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Msg_HotLoadSucc:
					SetHotQuery();
					break;
				case Msg_HistoryLoadSucc:
					lvHistory.removeFooterView(footHistory);
					if(li_keys.size() > 0){
						lvHistory.addFooterView(footHistory);
					}
					keysAdapter = new SearchHistoryListAdapter(QuestionSearch.this, li_keys);
					lvHistory.setAdapter(keysAdapter);
					break;
				case Msg_RefreshList:
				case Msg_RefreshTime:
					if(allAdapter != null) allAdapter.notifyDataSetChanged();
					break;
				case Msg_Error:
					// Hides the result list only when nothing has loaded, so a failed extra page
					// keeps the rows already shown.
					if(lvAll.getVisibility() == ListView.VISIBLE && li_all.size() <= 0){
						lvAll.setVisibility(ListView.GONE);
					}
					Toast.makeText(QuestionSearch.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					break;
				case Msg_LoadAllMore:
					// msg.obj is the page list sent by other_LoadMore. The footer is removed once
					// all TotalCount rows are present or page 10 is reached; with TotalCount 45,
					// it goes as soon as li_all holds 45 items.
					li_all.addAll((List<QuestionItem>)msg.obj);
					if(li_all.size() >= manAll.TotalCount || pageIndex_All >= 10) lvAll.removeFooterView(foot);
					SetCurrentTime(manAll.CurrentTime);
					
					allAdapter.notifyDataSetChanged();
					break;
				case Msg_LoadAll:
					// First page of a search: the keyword panel gives way to the result list.
					llCondition.setVisibility(View.GONE);
					lvAll.setVisibility(ListView.VISIBLE);
					
					All_Last_SearchKeys = SearchKeys;
					All_KeyPattern = manAll.KeyPattern;
					SetCurrentTime(manAll.CurrentTime);
					
					String strMsg = "共找到 " + manAll.TotalCount + " 个问题";
					TextView tvRemark = (TextView)header_all.findViewById(R.id.tvRemark);
					tvRemark.setText(strMsg);
					
					// Removing before adding keeps repeated searches from stacking several
					// headers; the footer is handled the same way below.
					lvAll.removeHeaderView(header_all);
					lvAll.addHeaderView(header_all);
					
					// The footer appears only if the first page did not already hold every match.
					if(li_all.size() < manAll.TotalCount){
						lvAll.removeFooterView(foot);
						lvAll.addFooterView(foot);
					}else{
						lvAll.removeFooterView(foot);
					}
					// other_run put a new list object in li_all, so a new adapter is built around
					// the current one.
					allAdapter = new QuestionReplyListAdapter(QuestionSearch.this, li_all, -1); 
					lvAll.setAdapter(allAdapter);
					mLoad_All = true;
					break;
			}
			// Runs after every message, including timer refreshes, clearing the search lock and
			// closing the progress dialog.
			isSearching = false;
			processDialog.dismiss();
		}
		
	};
	
	/**
	 * Fetches the page held in pageIndex_All, which doSearch has just reset to 1. On success
	 * li_all is replaced before Msg_LoadAll is posted, so the handler reads the new rows; on
	 * failure it is emptied, so the Msg_Error branch hides the list.
	 */
	Runnable other_run = new Runnable() {
		public void run(){
			try{
				mSearching_All = true;
				appState.getPNo();
				int nCloseFlag = -1;
				ResultData rd = manAll.search(SearchKeys, 1, -1, false, -1, false, pageIndex_All, nCloseFlag);
				if(rd.isSucc()){
					li_all = Collections.synchronizedList( (List<QuestionItem>)rd.getData() );
					handler.sendEmptyMessage(Msg_LoadAll);
				}else{
					li_all = Collections.synchronizedList(new ArrayList<QuestionItem>());
					handler.sendEmptyMessage(Msg_Error);
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}finally{
				mSearching_All = false;
			}
		}
	};
	/**
	 * Requests page pageIndex_All + 1 and advances the index only on success, so a failed page is
	 * asked for again on the next attempt.
	 */
	Runnable other_LoadMore = new Runnable() {
		public void run(){
			try{
				appState.getPNo();
				int nCloseFlag = -1;
				ResultData rd = manAll.search(SearchKeys, 1, -1, false, -1, false, pageIndex_All + 1, nCloseFlag);
				if(rd.isSucc()){
					List<QuestionItem> questionMore = (List<QuestionItem>)rd.getData();
					pageIndex_All += 1;
					handler.obtainMessage(Msg_LoadAllMore, questionMore).sendToTarget();
				}else{
					handler.sendEmptyMessage(Msg_Error);
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}finally{
				// Cleared even after a failure or exception, so the footer or scroll can retry.
				mLoadMore_All = false;
			}
		}
	};
	
	/**
	 * Joins the ids of the loaded questions into a comma list, e.g. ids 5, 9 and 12 give "5,9,12"
	 * after the trailing comma is cut. It then asks the server for their comment counts and writes
	 * each count it receives into the matching item. Items missing from the reply keep their old
	 * count.
	 */
	Runnable refreshCommentCount = new Runnable() {
		@Override
		public void run() {
			try{
				String questionPNos = "";
				if(li_all != null && li_all.size() > 0){
					for(int index = 0; index < li_all.size(); index++){
						questionPNos += li_all.get(index).getPkid() + ",";
					}
				}
				// With no loaded questions no request is made.
				if(questionPNos.trim().length() < 1) return;
				if(questionPNos.endsWith(",")) questionPNos = questionPNos.substring(0, questionPNos.length() - 1);
				ResultData rd = manAll.getCommentCountList(questionPNos);
				if(rd.isSucc()){
					Hashtable<String, Integer> items = (Hashtable<String, Integer>)rd.getData();
					if(li_all != null && li_all.size() > 0){
						for(int index = 0; index < li_all.size(); index++){
							QuestionItem md = li_all.get(index);
							// The reply map is keyed by the id as a string, so the int id is
							// converted before lookup.
							Integer rnum = items.get(String.valueOf(md.getPkid()));
							if(rnum != null) md.setCommentCount(rnum);
						}
					}
					handler.sendEmptyMessage(Msg_RefreshList);
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	};
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.question_search);
        
        TraceSystem.addTrace(this, "");
        appState = ((MyApp)getApplicationContext());
        manAll = new QuestionSystem();
	
        processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		sharePre = getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);
		
		manTool = new ToolSystem();
		db = new DatabaseManager(this);
		
		btnDel = (Button) this.findViewById(R.id.btnDel);
		llCondition = (LinearLayout) this.findViewById(R.id.llCondition);
		edtKeys = (EditText) this.findViewById(R.id.edtKeys);
		edtKeys.setOnKeyListener(new OnKeyListener(){
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	// There is no action check, so both the down and the up event of Enter reach
		    	// search(); the isSearching flag in doSearch stops the second one from starting
		    	// another query.
		    	if(keyCode == KeyEvent.KEYCODE_ENTER){
		    		search();
		    	}
		        return false;
		    }
		});
		edtKeys.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the box holds text.
				if(edtKeys.getText().toString().length() > 0){
					btnDel.setVisibility(View.VISIBLE);
				}else{
					btnDel.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
		btnDel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				edtKeys.setText("");
				btnDel.setVisibility(View.INVISIBLE);
			}
		});
		
		btnSearch = (Button) this.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				search();
			}
		});
		back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				QuestionSearch.this.goBack();
			}
		});
        
		txtQuery = (TextView) this.findViewById(R.id.txtQuery);//热门搜索
		
		lvHistory = (ListView) this.findViewById(R.id.lvHistory);
		// When MainTab already holds constants, the hot-search line is built from the entry with
		// id 111500 and no network call is made; otherwise it is fetched in the background.
		if(MainTab.constList != null && MainTab.constList.size() > 0){
			for(ConstContentItem ii : MainTab.constList){
				if(ii.getPNo() == 111500){
					String content = ii.getContent();
					mHotSearch = createHotSearch(content);
					
					// Posted rather than called, so SetHotQuery runs after onCreate returns.
					handler.sendEmptyMessage(Msg_HotLoadSucc);
				}
			}
		}else{
			//后台线程获取热门搜索
			Thread tGetHotSearch = new Thread(run_GetHotSearch);
	        tGetHotSearch.start();
		}
		
		//历史查询
		Thread tHistory = new Thread(run_GetSearchHistory);
        tHistory.start();
        
        
		// Three views built once and reused: the "more" footer, the history footer with its clear
		// button, and the result header showing the total count.
		foot=((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_more, null, false);
		footHistory=((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_history_foot, null, false);
        header_all = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_list_header, null, false);
        
        header_all.setFocusable(false);
        header_all.setClickable(false);
        
		Button btnDelete = (Button) footHistory.findViewById(R.id.btnDelete);
		
		// Tapping the footer loads the next page under the progress dialog, guarded by the same
		// flag as the scroll listener.
		foot.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(mLoadMore_All) return;
				mLoadMore_All = true;
				processDialog.show();
				
				Thread t = new Thread(other_LoadMore);
				t.start();
			}
		});
		btnDelete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// After the database clear, the emptied list goes through the Msg_HistoryLoadSucc
				// branch, which leaves the footer off because li_keys is empty.
				boolean bSucc = db.deleteAllSearchHistoryKeys(1);
				if(bSucc){
					li_keys.clear();
					handler.sendEmptyMessage(Msg_HistoryLoadSucc);
					
					Toast.makeText(QuestionSearch.this, "成功清空搜索历史", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Every 10000 ms the clock moves ahead by the same amount, so labels such as minutes ago
		// advance between server syncs. It runs on the Timer thread, so the redraw is posted to
		// handler, and onDestroy cancels it.
		final int TIME_PERIOD = 10000;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask(){
			public void run() {
				mCurrentTime += TIME_PERIOD;
				RefreshTimeView(li_all);
				handler.sendEmptyMessage(Msg_RefreshTime);
			}
		}, TIME_PERIOD, TIME_PERIOD);//间隔时间是10秒
		
		lvAll = (ListView) this.findViewById(R.id.lvAll);
		lvAll.setOnScrollListener(scrollListener);
		//绑定事件处理
		lvAll.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//第0项是头部
				if(position < 1) return;
				int pos = position;
				if(li_all==null || li_all.isEmpty() || pos > li_all.size()) return;
				if(pos > allAdapter.getCount()){
					if(lvAll.getFooterViewsCount() > 0 && !mLoadMore_All){
						mLoadMore_All = true;
						processDialog.show();
							
						Thread t = new Thread(other_LoadMore);
						t.start();
						lvAll.clearFocus();
					}
					return;
				}
		        QuestionItem item = li_all.get(pos-1);
		        if(item != null){
		        	ViewQuestion(item.getPkid(), All_KeyPattern, false);
		        }
			}
		});
		lvHistory.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The history list has no header, so positions map straight to li_keys; its footer
				// sits at position li_keys.size() and is rejected.
				if(position < 0) return;
				int pos = position;
				if(li_keys==null || li_keys.isEmpty() || pos >= li_keys.size()) return;
		        String keys = li_keys.get(pos);
		        edtKeys.setText(keys);
		        
		        search();
			}
		});
	}
	
	/**
	 * Renders the hot-search HTML and then rebuilds the text with MyURLSpan in place of every
	 * link, so a tap fills the box and runs a search. Colour spans are copied as well because
	 * clearSpans drops them, and every range is read from the original spans.
	 */
	private void SetHotQuery(){
		txtQuery.setText(Html.fromHtml(mHotSearch));
        txtQuery.setMovementMethod(LinkMovementMethod.getInstance());
        //把链接替换成点击后填入搜索框并搜索的自定义span
        CharSequence text = txtQuery.getText();  
        if (text instanceof Spannable) {  
            int end = text.length();
            Spannable sp = (Spannable) txtQuery.getText();  
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            ForegroundColorSpan colors[] = sp.getSpans(0, end, ForegroundColorSpan.class);
            SpannableStringBuilder style=new SpannableStringBuilder(text);
            style.clearSpans();//should clear old spans  
            for(URLSpan url : urls){  
               MyURLSpan myURLSpan = new MyURLSpan(url.getURL());  
               style.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
            }
            for(ForegroundColorSpan color : colors){
            	ForegroundColorSpan cc = new ForegroundColorSpan(color.getForegroundColor());
            	style.setSpan(cc, sp.getSpanStart(color),sp.getSpanEnd(color),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            txtQuery.setText(style);  
        }
	}
	
	/**
	 * Turns newline-separated keywords into HTML links and skips blank lines; "a\n\nb" yields two
	 * links joined by non-breaking spaces behind the prefix. Input with no keywords returns an
	 * empty string.
	 */
	private String createHotSearch(String keys){
		String[] list = keys.split("\n");
		String result = "";
		for(String key : list){
			if(key.trim().length() < 1) continue;

			if(result.length() > 0) result = result + "&nbsp; &nbsp;";
			result += "<a href=\"" + key + "\"><font color='#0080FF'>"+ key +"</font></a>";
		}
		if(result.length() > 0) result = "热门搜索: " + result;
		return result;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		timer.cancel();
	}
	
	/**
	 * Trims the text and rejects empty input with a toast. Otherwise it starts the query and then
	 * saves the keywords as history type 1.
	 */
	private void search(){
		String strKeys = edtKeys.getText().toString().trim();
		if(strKeys.length() < 1){
			Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
			return;
		}
		hideInput();
		doSearch(strKeys);
		
		db.saveSearchHistory(strKeys, 1, (new Date().getTime()));
	}
	
	private void openLogin(){
		Intent intent = new Intent(this, Login.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_Login);
	}
	
	/**
	 * Called from the Timer thread; items with no post or reply time get an empty label.
	 */
	private void RefreshTimeView(List<QuestionItem> list){
		if(list == null || list.size() < 1) return;
		
		for(int i=0; i<list.size(); i++){
			QuestionItem qq = list.get(i);
			if(qq.getPostTime() > 0){
				qq.setCustomPostTime(Util.getTimeText(qq.getPostTime(), mCurrentTime));
			}else{
				qq.setCustomPostTime("");
			}
			if(qq.getReplyTime() > 0){
				qq.setCustomReplyTime(Util.getTimeText(qq.getReplyTime(), mCurrentTime));
			}else{
				qq.setCustomReplyTime("");
			}
		}
	}
	
	/**
	 * Opens the detail screen in view-only mode with the key pattern of the search, sliding in
	 * from the right.
	 */
	private void ViewQuestion(int nPKID, String strKeyPattern, boolean isMy){
		Bundle bundle = new Bundle();
		bundle.putInt("id", nPKID);
		bundle.putInt("dataType", 1007);
		bundle.putString("KeyPattern", strKeyPattern);
		bundle.putString("mainTitle", "查看提问");
		bundle.putBoolean("isOnlyView", true);
		bundle.putBoolean("isMy", isMy);
		bundle.putBoolean("allowSaveHistory", true);
		
		Intent intent = new Intent(this, QuestionDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);
		this.overridePendingTransition(R.anim.right2left, R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	
	/**
	 * Resets the rows and page before the worker starts, so other_run always fetches page 1 for
	 * the new keywords.
	 */
	private void doSearch(String strKeys){
		if(isSearching) return;
		isSearching = true;
		SearchKeys = strKeys;
		//先清空必备
		processDialog.show();
		li_all = Collections.synchronizedList(new ArrayList<QuestionItem>());
		pageIndex_All = 1;
		Thread tAll = new Thread(other_run);
		tAll.start();
	}
	
	/**
	 * Non-positive server times are ignored, so the local clock keeps running.
	 */
	private void SetCurrentTime(long time){
		if(time > 0) mCurrentTime = time;
	}
	
	private void hideInput(){
		Util.hideSoftInput(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful add reruns the current search, and a successful registration opens the
		// login screen.
		if(requestCode == RC_Login){
			
		}else if(requestCode == RC_Add){
			if(resultCode == RESULT_OK){
				doSearch(SearchKeys);
			}
		}else if(requestCode == RC_Reg){
			if(resultCode == RESULT_OK){
				openLogin();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// On first start li_all is empty, so the worker returns without a request.
		Thread tRefreshCommentCount = new Thread(refreshCommentCount);
		tRefreshCommentCount.start();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	// Back acts only on its first down event and routes to goBack; a Menu down event is
    	// swallowed; every other event goes to the normal dispatch.
    	int keyCode = event.getKeyCode(); 
    	int action = event.getAction(); 
    	boolean bAbort = false;
    	if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	if(action==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0){
    			this.goBack();
    			bAbort = true;
    		}
    	} else if(keyCode == KeyEvent.KEYCODE_MENU) {
    		if (action == KeyEvent.ACTION_DOWN) {
    			bAbort = true;
    		}
    	}
    	if(bAbort) {
    		return true;
    	}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Back has two levels: from the results it returns to the keyword panel and reloads the
	 * history, and from the panel it closes the screen.
	 */
	private void goBack(){
		if(llCondition.getVisibility() == View.VISIBLE){
	    	Util.hideSoftInput(this);
			finish();
			this.overridePendingTransition(0, R.anim.left2right);
		}else{
			lvAll.setVisibility(ListView.GONE);
			llCondition.setVisibility(View.VISIBLE);
			edtKeys.setText("");
			
			Thread tHistory = new Thread(run_GetSearchHistory);
	        tHistory.start();
		}
	}
	
	/**
	 * A clickable span holding one hot-search keyword; a tap copies it into the box and searches.
	 */
	private class MyURLSpan extends ClickableSpan{  
		private String mKeys;
		
	    MyURLSpan(String value){ 
	    	mKeys = value;
	    }
	    @Override  
	    public void onClick(View widget) {  
	    	QuestionSearch.this.hideInput();
	    	 
	    	QuestionSearch.this.edtKeys.setText(mKeys);
	        QuestionSearch.this.search();  
	    }           
	}  
}
