/*
 * Runs one keyword search against three back ends at once (CaseSystem, LawSystem, DataItemSystem)
 * and shows each result set in its own ListView, with searchType choosing the visible one: 1 for
 * lvGL, 2 for lvAL, 3 for lvFL. doSearch clears the three lists and page indices and starts one
 * worker thread per back end. Each worker posts a message to handler, which on the UI thread
 * records the keywords and key pattern, builds the adapter and adds or drops the shared "load
 * more" footer by comparing the list size with TotalCount. Further pages come from the *_LoadMore
 * runnables, each guarded by an mLoadMore_* flag that the runnable clears in finally. Help and
 * hot-keyword text come from MainTab.constList when it has entries, and otherwise from the local
 * history cache and then the server.
 */
package com.sydara.dgwq;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import com.sydara.dgwq.activitys.DataContent;
import com.sydara.dgwq.util.CaseItem;
import com.sydara.dgwq.util.CaseSystem;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.DataItem;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.LawItem;
import com.sydara.dgwq.util.LawSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.CaseListAdapter;
import com.sydara.dgwq.wradapter.DataListAdapter;
import com.sydara.dgwq.wradapter.LawListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Search extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private static final int FLING_MIN_DISTANCE = 50;// 移动最小距离
	private static final int FLING_MAX_Y_DISTANCE = 150;
	private static final int FLING_MIN_VELOCITY = 0;// 移动最小速度
	/**
	 * Message codes for handler. Together with the Msg_* fields further down, every value must be
	 * distinct, because handleMessage switches on msg.what alone.
	 */
	private static final int Msg_Error = -1;
	private static final int CASE_SEARCH = 0;
	private static final int LAW_SEARCH = 1;
	private static final int ITEM_SEARCH = 2;
	/**
	 * Help texts are static, so they are shared by every instance of this activity. mHelpLoaded
	 * limits loadHelp to one run per process on the path without constList; later instances reuse
	 * these strings and only post Msg_HelpLoadSucc.
	 */
	private static String mGLHelp = "";
	private static String mALHelp = "";
	private static String mFLHelp = "";
	private static boolean mHelpLoaded = false;
	private PublicSystem manPub;
	private ToolSystem manTool;
	private TextView tvHelp, txtQuery, tvNoResult;
	private TextView tvMainTitle;
	private EditText keys;
	private Button btnDel, btnGL, btnAL, btnFL;
	private ListView lvGL = null;
	private ListView lvFL = null;
	private ListView lvAL = null;
	/** CaseItem */
	private CaseListAdapter caseAdapter;
	private CaseSystem caseSystem;
	/**
	 * Replaced wholesale by doSearch and by case_run. The adapter built in the CASE_SEARCH case
	 * keeps the list that was current at that moment, and load-more pages are appended to that
	 * same instance.
	 */
	private List<CaseItem> li_case = Collections
			.synchronizedList(new ArrayList<CaseItem>());
	/** LawItem */
	private LawListAdapter lawAdapter;
	private LawSystem lawSystem;
	private List<LawItem> li_law = Collections
			.synchronizedList(new ArrayList<LawItem>());
	/** DataItem */
	private DataListAdapter itemAdapter;
	private DataItemSystem itemSystem;
	private List<DataItem> li_item = Collections
			.synchronizedList(new ArrayList<DataItem>());
	private String mainTitle = "";
	/**
	 * Page numbers start at 1 and are reset by doSearch. A load-more runnable increments its index
	 * only after a page succeeds, so a failed page is requested again on the next trigger.
	 */
	private int pageIndex_GL = 1;
	private int pageIndex_AL = 1;
	private int pageIndex_FL = 1;
	private LinearLayout llResult;
	private final int Msg_LoadCaseMore = 100;
	private final int Msg_LoadLawMore = 101;
	private final int Msg_LoadItemMore = 102;
	private final int Msg_HelpLoadSucc = 201;
	private final int Msg_HotLoadSucc = 301;
	/**
	 * isSearching gates doSearch. It is cleared at the end of handleMessage for every message
	 * except Msg_HelpLoadSucc, so the first of the three result messages to arrive lets a new
	 * search start.
	 */
	private boolean isSearching = false;
	/**
	 * Per-tab flags set by doSearch and cleared by that tab's result case. SetSearchTypeView shows
	 * the "no result" text only once the flag is false, so an empty list is not reported while its
	 * search is still running.
	 */
	private boolean isGLSearching = false;
	private boolean isALSearching = false;
	private boolean isFLSearching = false;
	/**
	 * Defaults to 1 and is overwritten by the "searchType" intent extra. An extra holding any
	 * value other than 1, 2 or 3 matches no case in SetSearchTypeView and leaves the help text
	 * empty.
	 */
	private int searchType = 1;
	private String searchKeys = "";
	/**
	 * Keywords of the last finished search per tab. Tab switches compare these with searchKeys,
	 * ignoring case, and search again only when they differ.
	 */
	private String AL_Last_SearchKeys = "";
	private String GL_Last_SearchKeys = "";
	private String FL_Last_SearchKeys = "";
	private String GL_KeyPattern = "";
	private String AL_KeyPattern = "";
	private String FL_KeyPattern = "";
	/**
	 * True until the first doSearch call. While it is true, the help text is shown and the "no
	 * result" text stays hidden.
	 */
	private boolean mUnSearch = true;
	private Button btnSearch, back;
	private Intent intent;
	private Bundle bundle;
	private ProgressDialog processDialog;
	private View header_gl;
	private View header_al;
	private View header_fl;
	private View foot;
	private String mHotSearch = "";
	/**
	 * Each flag is set to true before its load-more thread starts and reset in that runnable's
	 * finally block, so that at most one page request per tab is started at a time.
	 */
	private boolean mLoadMore_GL = false;
	private boolean mLoadMore_FL = false;
	private boolean mLoadMore_AL = false;
	private SharedPreferences sharePre;
	private GestureDetector mGestureDetector;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);

		TraceSystem.addTrace(this, "");

		// The activity itself is the gesture listener. dispatchTouchEvent feeds it every touch,
		// and since each callback returns false, no touch is consumed.
		mGestureDetector = new GestureDetector(this);

		manPub = new PublicSystem();
		manTool = new ToolSystem();
		caseSystem = new CaseSystem();
		lawSystem = new LawSystem();
		itemSystem = new DataItemSystem();
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		// Read by law_run and law_LoadMore for the "AREA_ID" value sent with law searches.
		sharePre = getSharedPreferences("WorkerRight", 0);

		llResult = (LinearLayout) findViewById(R.id.llResult);
		// Needs llResult, which is why the lookup comes first.
		setScreenView();

		tvMainTitle = (TextView) findViewById(R.id.tvMainTitle);
		tvHelp = (TextView) findViewById(R.id.tvHelp);
		txtQuery = (TextView) findViewById(R.id.txtQuery);
		tvNoResult = (TextView) findViewById(R.id.tvNoResult);
		btnDel = (Button) findViewById(R.id.btnDel);

		// Pre-loaded constant entries are matched by their PNo. The 111500 content is turned into
		// the hot-search HTML, and 111300, 111301 and 111302 fill the GL, AL and FL help. The
		// posted messages run on the main looper only after onCreate returns, so the handler sees
		// the views and the searchType taken from the intent further down.
		if (MainTab.constList != null && MainTab.constList.size() > 0) {
			for (ConstContentItem item : MainTab.constList) {
				int pno = item.getPNo();
				if (pno == 111500) {
					mHotSearch = createHotSearch(item.getContent());
					handler.sendEmptyMessage(Msg_HotLoadSucc);
				} else if (pno == 111300) {
					mGLHelp = item.getContent();
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
				} else if (pno == 111301) {
					mALHelp = item.getContent();
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
				} else if (pno == 111302) {
					mFLHelp = item.getContent();
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
				}
			}
		} else {
			// Without constList, hot keywords are always fetched, but help is fetched only on the
			// first instance. Later instances just redisplay the static help strings.
			Thread tGetHotSearch = new Thread(run_GetHotSearch);
			tGetHotSearch.start();
			if (mHelpLoaded == false) {
				mHelpLoaded = true;
				Thread tHelp = new Thread(loadHelp);
				tHelp.start();
			} else {
				handler.sendEmptyMessage(Msg_HelpLoadSucc);
			}
		}

		lvGL = (ListView) findViewById(R.id.lvGL);
		lvAL = (ListView) findViewById(R.id.lvAL);
		lvFL = (ListView) findViewById(R.id.lvFL);

		intent = getIntent();
		bundle = intent.getExtras();
		// Without extras, the defaults stay. When a bundle lacks "searchType", getInt returns 0,
		// so no tab is highlighted and the help text is empty.
		if (bundle != null) {
			mainTitle = bundle.getString("mainTitle");
			searchType = bundle.getInt("searchType");
		}

		btnGL = (Button) findViewById(R.id.btnGL);
		// Switching tabs restyles the buttons, refreshes help and searches again only if this
		// tab's last keywords differ. Example: after "wage" was searched on GL and CASE_SEARCH
		// arrived, AL_Last_SearchKeys is "wage", so pressing AL just shows the existing list. The
		// keys field is used here before its assignment below, which is safe because clicks only
		// happen after onCreate.
		btnGL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideInput();
				keys.clearFocus();
				searchType = 1;
				SetSearchTypeView();
				handler.sendEmptyMessage(Msg_HelpLoadSucc);
				if (!GL_Last_SearchKeys.equalsIgnoreCase(searchKeys)) {
					lvGL.setVisibility(View.GONE);
					doSearch(searchKeys);
				}
			}
		});
		btnAL = (Button) findViewById(R.id.btnAL);
		btnAL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideInput();
				keys.clearFocus();
				searchType = 2;
				SetSearchTypeView();
				handler.sendEmptyMessage(Msg_HelpLoadSucc);
				if (!AL_Last_SearchKeys.equalsIgnoreCase(searchKeys)) {
					lvAL.setVisibility(View.GONE);
					doSearch(searchKeys);
				}
			}
		});
		btnFL = (Button) findViewById(R.id.btnFL);
		btnFL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideInput();
				keys.clearFocus();
				searchType = 3;
				SetSearchTypeView();
				handler.sendEmptyMessage(Msg_HelpLoadSucc);
				if (!FL_Last_SearchKeys.equalsIgnoreCase(searchKeys)) {
					lvFL.setVisibility(View.GONE);
					doSearch(searchKeys);
				}
			}
		});
		// Initial styling. The lists are still empty and mUnSearch is true, so all three lists and
		// the "no result" text are hidden.
		SetSearchTypeView();

		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				hideInput();
				// The trimmed text becomes searchKeys, which the worker threads read. Blank input
				// reaches doSearch and only produces a toast.
				String strKeys = keys.getText().toString().trim();
				searchKeys = strKeys;
				handler.sendEmptyMessage(Msg_HelpLoadSucc);
				doSearch(strKeys);
			}
		});
		keys = (EditText) findViewById(R.id.keys);
		keys.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only to the key release so that one Enter press searches once. Returning
				// false lets the EditText still handle the key normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					String strKeys = keys.getText().toString().trim();
					searchKeys = strKeys;
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
					doSearch(strKeys);
				}
				return false;
			}
		});
		keys.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (keys.getText().toString().length() > 0) {
					btnDel.setVisibility(View.VISIBLE);
				} else {
					btnDel.setVisibility(View.INVISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				keys.setText("");
				btnDel.setVisibility(View.INVISIBLE);
			}
		});

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		// One footer view serves all three lists. The handler always removes it before adding it,
		// so a list never holds it twice.
		foot = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_more, null, false);

		header_fl = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.search_list_header, null, false);
		header_fl.setFocusable(false);
		header_fl.setClickable(false);
		header_al = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.search_list_header, null, false);
		header_al.setFocusable(false);
		header_al.setClickable(false);
		header_gl = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.search_list_header, null, false);
		header_gl.setFocusable(false);
		header_gl.setClickable(false);

		// Tapping the footer shows the progress dialog and loads the next page for the visible
		// tab, unless a load is already running. The handler dismisses the dialog when the page or
		// an error message arrives.
		foot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processDialog.show();
				if (searchType == 2) {
					if (mLoadMore_AL == false) {
						mLoadMore_AL = true;
						Thread thread = new Thread(run_LoadCaseMore);
						thread.start();
					}
				} else if (searchType == 3) {
					if (mLoadMore_FL == false) {
						mLoadMore_FL = true;
						Thread thread = new Thread(law_LoadMore);
						thread.start();
					}
				} else if (searchType == 1) {
					if (mLoadMore_GL == false) {
						mLoadMore_GL = true;
						Thread thread = new Thread(item_LoadMore);
						thread.start();
					}
				}
			}
		});

		lvGL.setOnScrollListener(scrollListener);
		lvGL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps on rows with no backing item are ignored. Rows at or past the adapter count
				// start a page load through the footer path. Any other row opens DataContent with
				// the item id, the data type code 2001 and the key pattern from the last GL
				// search.
				if (position < 0)
					return;
				int pos = position;
				if (li_item == null || li_item.isEmpty()
						|| pos >= li_item.size())
					return;

				if (pos >= itemAdapter.getCount()) {
					if (lvGL.getFooterViewsCount() > 0 && mLoadMore_GL == false) {
						mLoadMore_GL = true;
						processDialog.show();
						Thread thread = new Thread(item_LoadMore);
						thread.start();
						lvGL.clearFocus();
					}
				} else {
					bundle = new Bundle();
					bundle.putInt("id", li_item.get(pos).getId());
					bundle.putInt("dataType", 2001);
					bundle.putString("KeyPattern", GL_KeyPattern);
					Intent intent = new Intent(Search.this, DataContent.class);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
				}
			}
		});

		lvAL.setOnScrollListener(scrollListener);
		lvAL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < 0)
					return;
				int pos = position;
				if (li_case == null || li_case.isEmpty()
						|| pos >= li_case.size())
					return;

				// Same routing as the GL list, but with case items, run_LoadCaseMore and data type
				// code 2.
				if (pos >= caseAdapter.getCount()) {
					if (lvAL.getFooterViewsCount() > 0 && mLoadMore_AL == false) {
						mLoadMore_AL = true;
						processDialog.show();
						Thread thread = new Thread(run_LoadCaseMore);
						thread.start();
						lvAL.clearFocus();
					}
				} else {
					bundle = new Bundle();
					bundle.putInt("id", li_case.get(pos).getId());
					bundle.putInt("dataType", 2);
					bundle.putString("KeyPattern", AL_KeyPattern);
					Intent intent = new Intent(Search.this, DataContent.class);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
				}
			}
		});

		lvFL.setOnScrollListener(scrollListener);
		lvFL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < 0)
					return;
				int pos = position;
				if (li_law == null || li_law.isEmpty() || pos >= li_law.size())
					return;

				// Same routing for laws. The data type sent depends on the item's TypeID: 500 when
				// it is 2 and 100 otherwise.
				if (pos >= lawAdapter.getCount()) {
					if (lvFL.getFooterViewsCount() > 0 && mLoadMore_FL == false) {
						mLoadMore_FL = true;
						processDialog.show();
						Thread thread = new Thread(law_LoadMore);
						thread.start();
						lvFL.clearFocus();
					}
				} else {
					bundle = new Bundle();
					bundle.putInt("id", li_law.get(pos).getId());
					if (li_law.get(pos).getTypeID() == 2)// 解释
						bundle.putInt("dataType", 500);
					else
						// 法律
						bundle.putInt("dataType", 100);
					bundle.putString("KeyPattern", FL_KeyPattern);
					Intent intent = new Intent(Search.this, DataContent.class);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
				}
			}
		});

	}

	private void SetHotQuery() {
		// Html.fromHtml turns each <a> built by createHotSearch into a URLSpan. Setting
		// LinkMovementMethod makes the TextView keep its text as Spannable and pass taps on
		// clickable spans through, which the instanceof check below relies on.
		txtQuery.setText(Html.fromHtml(mHotSearch));
		txtQuery.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = txtQuery.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) txtQuery.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			ForegroundColorSpan[] colors = sp.getSpans(0, end,
					ForegroundColorSpan.class);
			// The text is copied with every span cleared, and then each link range gets a
			// MyURLSpan and each colour range its colour back. A tap therefore runs a search
			// instead of opening a URL. With empty mHotSearch no spans exist and the text stays
			// empty.
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			for (ForegroundColorSpan color : colors) {
				ForegroundColorSpan mColor = new ForegroundColorSpan(
						color.getForegroundColor());
				style.setSpan(mColor, sp.getSpanStart(color), sp
						.getSpanEnd(color), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			txtQuery.setText(style);
		}
	}

	// 选中超链接触发事件，需要传参数url
	private class MyURLSpan extends ClickableSpan {
		private String mKeys;

		/**
		 * The href built in createHotSearch is the keyword itself, so it is stored and searched as
		 * given.
		 */
		MyURLSpan(String value) {
			mKeys = value;
		}

		/**
		 * Acts like typing the keyword and pressing search: it fills the box, sets searchKeys and
		 * starts the three searches.
		 */
		public void onClick(View widget) {
			hideInput();
			keys.setText(mKeys);
			searchKeys = mKeys;
			handler.sendEmptyMessage(Msg_HelpLoadSucc);
			doSearch(mKeys);
		}
	}

	private void doSearch(String strKeys) {
		// Blank or whitespace-only keywords only produce a toast. Any other call is ignored while
		// isSearching is still true.
		if (strKeys.trim().length() < 1) {
			Toast.makeText(this, "请输入搜索条件", Toast.LENGTH_SHORT).show();
		} else {
			keys.clearFocus();
			if (isSearching == false) {
				// Strips the result counts from the tab labels before the new counts arrive.
				initView();

				mUnSearch = false;
				isSearching = true;
				isGLSearching = true;
				isALSearching = true;
				isFLSearching = true;
				processDialog.show();

				// Each back end gets a fresh list and page 1, and then its own thread. All three
				// threads read the searchKeys field, so callers must set it before calling this
				// method.
				li_case = Collections
						.synchronizedList(new ArrayList<CaseItem>());
				pageIndex_AL = 1;
				Thread tCase = new Thread(case_run);
				tCase.start();

				li_law = Collections.synchronizedList(new ArrayList<LawItem>());
				pageIndex_FL = 1;
				Thread tLaw = new Thread(law_run);
				tLaw.start();

				li_item = Collections
						.synchronizedList(new ArrayList<DataItem>());
				pageIndex_GL = 1;
				Thread tItem = new Thread(item_run);
				tItem.start();
			}
		}
	}

	private void initView() {
		tvNoResult.setVisibility(View.GONE);
		btnGL.setText(getString(R.string.title_search_gl));
		btnAL.setText(getString(R.string.title_search_al));
		btnFL.setText(getString(R.string.title_search_fl));
	}

	private void SetSearchTypeView() {
		// Restyles the three tab buttons so that only the selected one uses the "_sel" background
		// and white text. It then shows the selected list when it has rows and hides the other
		// two. An empty list shows the "no result" message only after a search has run and that
		// tab's search has finished.
		int nWhite = this.getResources().getColor(R.color.white);
		int nBlack = this.getResources().getColor(R.color.black);
		switch (searchType) {
		case 2:// 案
			btnAL.setBackgroundResource(R.drawable.search_result_type_middle_sel);
			btnAL.setTextColor(nWhite);
			btnGL.setBackgroundResource(R.drawable.search_result_type_left);
			btnGL.setTextColor(nBlack);
			btnFL.setBackgroundResource(R.drawable.search_result_type_right);
			btnFL.setTextColor(nBlack);
			if (li_case.size() > 0) {
				lvAL.setVisibility(View.VISIBLE);
				tvNoResult.setVisibility(View.GONE);
			} else {
				lvAL.setVisibility(View.GONE);
				if (mUnSearch) {
					tvNoResult.setVisibility(View.GONE);
				} else if (isALSearching == false) {
					tvNoResult.setVisibility(View.VISIBLE);
					tvNoResult.setText("没有搜索到相关的案例");
				}
			}
			lvGL.setVisibility(View.GONE);
			lvFL.setVisibility(View.GONE);
			break;
		case 3:// 法
			btnFL.setBackgroundResource(R.drawable.search_result_type_right_sel);
			btnFL.setTextColor(nWhite);
			btnGL.setBackgroundResource(R.drawable.search_result_type_left);
			btnGL.setTextColor(nBlack);
			btnAL.setBackgroundResource(R.drawable.search_result_type_middle);
			btnAL.setTextColor(nBlack);
			if (li_law.size() > 0) {
				lvFL.setVisibility(View.VISIBLE);
				tvNoResult.setVisibility(View.GONE);
			} else {
				lvFL.setVisibility(View.GONE);
				if (mUnSearch) {
					tvNoResult.setVisibility(View.GONE);
				} else if (isFLSearching == false) {
					tvNoResult.setVisibility(View.VISIBLE);
					tvNoResult.setText("没有搜索到相关的法律");
				}
			}
			lvGL.setVisibility(View.GONE);
			lvAL.setVisibility(View.GONE);
			break;
		case 1:// 攻
			btnGL.setBackgroundResource(R.drawable.search_result_type_left_sel);
			btnGL.setTextColor(nWhite);
			btnAL.setBackgroundResource(R.drawable.search_result_type_middle);
			btnAL.setTextColor(nBlack);
			btnFL.setBackgroundResource(R.drawable.search_result_type_right);
			btnFL.setTextColor(nBlack);
			if (li_item.size() > 0) {
				lvGL.setVisibility(View.VISIBLE);
				tvNoResult.setVisibility(View.GONE);
			} else {
				lvGL.setVisibility(View.GONE);
				if (mUnSearch) {
					tvNoResult.setVisibility(View.GONE);
				} else if (isGLSearching == false) {
					tvNoResult.setVisibility(View.VISIBLE);
					tvNoResult.setText("没有搜索到相关的攻略");
				}
			}
			lvAL.setVisibility(View.GONE);
			lvFL.setVisibility(View.GONE);
			break;
		}
	}

	/*************************************************
	 * 内部函数
	 **************************************************/

	private void hideInput() {
		Util.hideSoftInput(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picks the portrait or landscape background again for the new orientation.
		setScreenView();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press finishes with the exit animation. The event is still passed to
		// super, which also handles Back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	/*************************************************
	 * View处理函数
	 **************************************************/

	private void setScreenView() {
		// Any orientation other than portrait gets the landscape background.
		int screenType = Util.ScreenOrient(this);
		if (screenType == Configuration.ORIENTATION_PORTRAIT) {
			llResult.setBackgroundResource(R.drawable.sub_bg_main);
		} else {
			llResult.setBackgroundResource(R.drawable.sub_bg_main_land);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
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

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector before normal dispatch. Its result is ignored,
		// so views still receive all events.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/*************************************************
	 * Util函数
	 **************************************************/

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Reaching the last row while the list is idle loads the next page, as long as
				// that list has the footer attached. getCount includes the footer, so with 20 rows
				// and the footer the count is 21, and position 20 triggers the load. No progress
				// dialog is shown on this path.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// 是否页脚 - 加载更多
					if (searchType == 2
							&& lvAL.getFooterViewsCount() > 0) {
						if (mLoadMore_AL == false) {
							mLoadMore_AL = true;
							Thread thread = new Thread(run_LoadCaseMore);
							thread.start();
						}
					} else if (searchType == 3
							&& lvFL.getFooterViewsCount() > 0) {
						if (mLoadMore_FL == false) {
							mLoadMore_FL = true;
							Thread thread = new Thread(law_LoadMore);
							thread.start();
						}
					} else if (searchType == 1
							&& lvGL.getFooterViewsCount() > 0) {
						if (mLoadMore_GL == false) {
							mLoadMore_GL = true;
							Thread thread = new Thread(item_LoadMore);
							thread.start();
						}
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Moves one tab right (1 to 2 to 3) or left (3 to 2 to 1). At either end the type stays as it
	 * is and only the help refresh at the bottom runs. As with the tab buttons, a search runs only
	 * if the target tab's last keywords differ.
	 */
	private void DirectTab(boolean isToRight) {
		if (isToRight) {
			if (searchType == 1) {// 攻→案
				searchType = 2;
				SetSearchTypeView();
				if (!AL_Last_SearchKeys.equalsIgnoreCase(searchKeys)) {
					lvAL.setVisibility(View.GONE);
					doSearch(searchKeys);
				}
			} else if (searchType == 2) {// 案→法
				searchType = 3;
				SetSearchTypeView();
				if (!FL_Last_SearchKeys.equalsIgnoreCase(searchKeys)) {
					lvFL.setVisibility(View.GONE);
					doSearch(searchKeys);
				}
			}
		} else {
			if (searchType == 3) {// 法→案
				searchType = 2;
				SetSearchTypeView();
				if (!AL_Last_SearchKeys.equalsIgnoreCase(searchKeys)) {
					lvAL.setVisibility(View.GONE);
					doSearch(searchKeys);
				}
			} else if (searchType == 2) {// 案→攻
				searchType = 1;
				SetSearchTypeView();
				if (!GL_Last_SearchKeys.equalsIgnoreCase(searchKeys)) {
					lvGL.setVisibility(View.GONE);
					doSearch(searchKeys);
				}
			}
		}
		handler.sendEmptyMessage(Msg_HelpLoadSucc);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_Error:
				// On a failure, the visible list is hidden if it has no rows, and the "no result"
				// text is suppressed so that only the network toast is shown.
				if (lvGL.getVisibility() == View.VISIBLE) {
					if (li_item.size() <= 0)
						lvGL.setVisibility(View.GONE);
				} else if (lvAL.getVisibility() == View.VISIBLE) {
					if (li_case.size() <= 0)
						lvAL.setVisibility(View.GONE);
				} else if (lvFL.getVisibility() == View.VISIBLE) {
					if (li_law.size() <= 0)
						lvFL.setVisibility(View.GONE);
				}
				tvNoResult.setVisibility(View.GONE);
				Toast.makeText(Search.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;
			case Msg_LoadCaseMore:
				// Appends a page to the list the adapter is bound to. The footer goes away once
				// the size reaches TotalCount. Example: with TotalCount 45 and pages of 20, the
				// third page takes the size to 45 and removes it.
				li_case.addAll((List<CaseItem>) msg.obj);
				if (li_case.size() >= caseSystem.TotalCount) {
					lvAL.removeFooterView(foot);
				}
				caseAdapter.notifyDataSetChanged();
				break;
			case Msg_LoadLawMore:
				li_law.addAll((List<LawItem>) msg.obj);
				if (li_law.size() >= lawSystem.TotalCount) {
					lvFL.removeFooterView(foot);
				}
				lawAdapter.notifyDataSetChanged();
				break;
			case Msg_LoadItemMore:
				li_item.addAll((List<DataItem>) msg.obj);
				if (li_item.size() >= itemSystem.TotalCount) {
					lvGL.removeFooterView(foot);
				}
				itemAdapter.notifyDataSetChanged();
				break;
			case CASE_SEARCH:
				// Records the keywords and key pattern of the finished case search and shows its
				// TotalCount in the AL button label.
				AL_Last_SearchKeys = searchKeys;
				AL_KeyPattern = caseSystem.KeyPattern;
				isALSearching = false;
				btnAL.setText(getString(R.string.title_search_al) + "("
						+ caseSystem.TotalCount + ")");
				// An empty result skips building the adapter and only refreshes the view if AL is
				// on screen, so the "no result" text can appear.
				if (li_case.size() < 1) {
					if (searchType == 2)
						SetSearchTypeView();
					break;
				} else if (li_case.size() < caseSystem.TotalCount) {
					// The footer is dropped and added again so it appears exactly once, and this
					// happens before setAdapter because older ListViews accept a footer only
					// before an adapter is set.
					lvAL.removeFooterView(foot);
					lvAL.addFooterView(foot);
				} else {
					lvAL.removeFooterView(foot);
				}
				// Each new search builds a new adapter around the current li_case.
				caseAdapter = new CaseListAdapter(Search.this, li_case);
				caseAdapter.setContainHtml(true);
				lvAL.setAdapter(caseAdapter);
				if (searchType == 2)
					SetSearchTypeView();
				break;
			case LAW_SEARCH:
				// Same steps as CASE_SEARCH, applied to the law list, lvFL and btnFL.
				isFLSearching = false;
				FL_Last_SearchKeys = searchKeys;
				FL_KeyPattern = lawSystem.KeyPattern;
				btnFL.setText(getString(R.string.title_search_fl) + "("
						+ lawSystem.TotalCount + ")");
				if (li_law.size() < 1) {
					if (searchType == 3)
						SetSearchTypeView();
					break;
				} else if (li_law.size() < lawSystem.TotalCount) {
					lvFL.removeFooterView(foot);
					lvFL.addFooterView(foot);
				} else {
					lvFL.removeFooterView(foot);
				}
				lawAdapter = new LawListAdapter(Search.this, li_law);
				lawAdapter.setContainHtml(true);
				lvFL.setAdapter(lawAdapter);
				if (searchType == 3)
					SetSearchTypeView();
				break;
			case ITEM_SEARCH:
				// Same steps as CASE_SEARCH, applied to the item list, lvGL and btnGL.
				isGLSearching = false;
				GL_Last_SearchKeys = searchKeys;
				GL_KeyPattern = itemSystem.KeyPattern;
				btnGL.setText(getString(R.string.title_search_gl) + "("
						+ itemSystem.TotalCount + ")");
				if (li_item.size() < 1) {
					if (searchType == 1)
						SetSearchTypeView();
					break;
				} else if (li_item.size() < itemSystem.TotalCount) {
					lvGL.removeFooterView(foot);
					lvGL.addFooterView(foot);
				} else {
					lvGL.removeFooterView(foot);
				}
				itemAdapter = new DataListAdapter(Search.this, li_item);
				itemAdapter.setContainHtml(true);
				lvGL.setAdapter(itemAdapter);
				if (searchType == 1)
					SetSearchTypeView();
				break;
			case Msg_HelpLoadSucc:
				// help updates leave the search state and progress dialog untouched
				if (mUnSearch) {
					tvHelp.setVisibility(View.VISIBLE);
					if (searchType == 2) {
						tvHelp.setText(Html.fromHtml(mALHelp));
					} else if (searchType == 3) {
						tvHelp.setText(Html.fromHtml(mFLHelp));
					} else if (searchType == 1) {
						tvHelp.setText(Html.fromHtml(mGLHelp));
					} else
						tvHelp.setText("");
				} else {
					tvHelp.setVisibility(View.GONE);
				}
				return;
			case Msg_HotLoadSucc:
				SetHotQuery();
				break;
			}
			// Reached by every message except help updates. It re-enables doSearch and closes the
			// progress dialog.
			isSearching = false;
			processDialog.dismiss();
		}

	};

	Runnable case_run = new Runnable() {
		public void run() {
			try {
				// Reads searchKeys and pageIndex_AL at run time. On success the returned list
				// replaces li_case. On failure li_case becomes an empty list and an error message
				// is posted. An exception is only printed, and no message is sent in that case.
				ResultData result = caseSystem.searchCase(searchKeys,
						pageIndex_AL);
				if (result.isSucc()) {
					li_case = Collections.synchronizedList((List<CaseItem>) result.getData());
					handler.sendEmptyMessage(CASE_SEARCH);
				} else {
					li_case = Collections.synchronizedList(new ArrayList<CaseItem>());
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable run_LoadCaseMore = new Runnable() {
		public void run() {
			try {
				// Requests the page after the current one. The index advances only on success. The
				// finally block clears mLoadMore_AL even after an exception, so a later scroll or
				// footer tap can try again.
				ResultData result = caseSystem.searchCase(searchKeys,
						pageIndex_AL + 1);
				if (result.isSucc()) {
					List<CaseItem> caseMore = (List<CaseItem>) result.getData();
					pageIndex_AL++;
					handler.obtainMessage(Msg_LoadCaseMore, caseMore).sendToTarget();
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLoadMore_AL = false;
			}
		}
	};

	Runnable law_run = new Runnable() {
		public void run() {
			try {
				// A missing AREA_ID preference gives 0, which is passed to the law search as is.
				int areaID = sharePre.getInt("AREA_ID", 0);
				ResultData result = lawSystem.searchLawContainItem(searchKeys,
						areaID, pageIndex_FL);
				if (result.isSucc()) {
					li_law = Collections.synchronizedList((List<LawItem>) result.getData());
					handler.sendEmptyMessage(LAW_SEARCH);
				} else {
					li_law = Collections.synchronizedList(new ArrayList<LawItem>());
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable law_LoadMore = new Runnable() {
		public void run() {
			try {
				int areaID = sharePre.getInt("AREA_ID", 0);
				// Same paging rule as run_LoadCaseMore, for laws with the stored area id.
				ResultData result = lawSystem.searchLawContainItem(searchKeys,
						areaID, pageIndex_FL + 1);
				if (result.isSucc()) {
					List<LawItem> lawMore = (List<LawItem>) result.getData();
					pageIndex_FL++;
					handler.obtainMessage(Msg_LoadLawMore, lawMore).sendToTarget();
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLoadMore_FL = false;
			}
		}
	};

	Runnable item_run = new Runnable() {
		public void run() {
			try {
				// Searches data items with -1 as the first argument and the current keywords. The
				// result handling matches case_run.
				ResultData data = itemSystem.searchDataItem(-1,
						searchKeys, pageIndex_GL);
				if (data.isSucc()) {
					li_item = Collections.synchronizedList((List<DataItem>) data.getData());
					handler.sendEmptyMessage(ITEM_SEARCH);
				} else {
					li_item = Collections.synchronizedList(new ArrayList<DataItem>());
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable item_LoadMore = new Runnable() {
		public void run() {
			try {
				// Same paging rule as run_LoadCaseMore, for data items.
				ResultData data = itemSystem.searchDataItem(-1,
						searchKeys, pageIndex_GL + 1);
				if (data.isSucc()) {
					List<DataItem> sub = (List<DataItem>) data.getData();
					pageIndex_GL++;
					handler.obtainMessage(Msg_LoadItemMore, sub).sendToTarget();
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLoadMore_GL = false;
			}
		}
	};

	Runnable loadHelp = new Runnable() {
		public void run() {
			ResultData data;
			try {
				// The cached copies are shown first with one message, so help appears before the
				// network answers. Each server reply then overwrites its text, posts another
				// refresh and is saved back to the history cache on its own thread. A failed reply
				// leaves the cached text in place.
				mGLHelp = manTool.getHistory(111300, 5 * 1000, Search.this);
				mALHelp = manTool.getHistory(111301, 5 * 1000, Search.this);
				mFLHelp = manTool.getHistory(111302, 5 * 1000, Search.this);
				handler.sendEmptyMessage(Msg_HelpLoadSucc);
				// 攻略
				data = manTool.GetConstContent(111300);
				if (data.isSucc()) {
					mGLHelp = manTool.readContentXML(data.getData().toString());
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(
							111300, 5 * 1000, mGLHelp, Search.this);
					saveHistory.start();
				}
				// 案例
				data = manTool.GetConstContent(111301);
				if (data.isSucc()) {
					mALHelp = manTool.readContentXML(data.getData().toString());
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(
							111301, 5 * 1000, mALHelp, Search.this);
					saveHistory.start();
				}
				// 法律
				data = manTool.GetConstContent(111302);
				if (data.isSucc()) {
					mFLHelp = manTool.readContentXML(data.getData().toString());
					handler.sendEmptyMessage(Msg_HelpLoadSucc);
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(
							111302, 5 * 1000, mFLHelp, Search.this);
					saveHistory.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable run_GetHotSearch = new Runnable() {
		public void run() {
			ResultData data;
			String result;
			try {
				// Same cache-then-server order as loadHelp, for the hot keywords. Both the cached
				// and the fresh text go through createHotSearch before SetHotQuery runs on the UI
				// thread.
				result = manTool.getHistory(111500, 5 * 1000, Search.this);
				mHotSearch = createHotSearch(result);
				handler.sendEmptyMessage(Msg_HotLoadSucc);
				// 从服务器读取
				data = manTool.GetConstContent(111500);
				if (data.isSucc()) {
					result = manTool.readContentXML(data.getData().toString());
					mHotSearch = createHotSearch(result);
					handler.sendEmptyMessage(Msg_HotLoadSucc);
					// 保存最新内容
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(
							111500, 5 * 1000, result, Search.this);
					saveHistory.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds the HTML line of hot keywords from newline-separated text. Blank lines are skipped,
	 * and empty input gives an empty string. For example, "a\n\nb" becomes "热门搜索: " followed by a
	 * link for a, the separator "&nbsp; &nbsp;", and then a link for b.
	 */
	private String createHotSearch(String keys) {
		String[] list = keys.split("\n");
		String result = "";
		for (String key : list) {
			// The check uses the trimmed key, but the link keeps the untrimmed key both as href
			// and as text, so MyURLSpan searches with any surrounding spaces. Splitting is on "\n"
			// only.
			if (key.trim().length() >= 1) {
				if (result.length() > 0)
					result += "&nbsp; &nbsp;";
				result += "<a href=\"" + key + "\">"
						+ "<font color='#0080FF'>" + key + "</font>" + "</a>";
			}
		}
		if (result.length() > 0) {
			result = "热门搜索: " + result;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports the page pause to the Baidu statistics SDK, paired with the onResume call below.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with StatService.onPause so the SDK can measure time spent on this page.
		StatService.onResume(this);
	}
}
