/*
 * Runs a keyword news search screen: a condition panel shows a tappable hot-search line and the
 * saved search history, and submitting a keyword hides that panel and shows paged results in
 * lvAll. Background Runnables fetch data through DataItemSystem, ToolSystem and DatabaseManager,
 * then post message codes to the one Handler, which changes the views on the UI thread. After
 * every message, whatever its code, the Handler clears isSearching and dismisses the progress
 * dialog. The threads and the Handler share li_all, pageIndex_All, SearchKeys and li_keys. The
 * isSearching and mLoadMore_All flags keep to one search and one page load at a time, and
 * load-more relies on Msg_LoadAll having first built allAdapter.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.sydara.dgwq.util.DataItem;
import com.sydara.dgwq.util.DataItemSystem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.DataListAdapter;
import com.sydara.dgwq.wradapter.SearchHistoryListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * 新闻搜索
 */
public class NewsSearch extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android needs window features requested before content is added, so this call has to
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_search);
		TraceSystem.addTrace(this, "");

		appState = ((MyApp) getApplicationContext());

		manAll = new DataItemSystem();

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");

		sharePre = this.getSharedPreferences("WorkerRight", 0);
		manTool = new ToolSystem();

		db = new DatabaseManager(this);

		btnDel = (Button) findViewById(R.id.btnDel);
		llCondition = (LinearLayout) this.findViewById(R.id.llCondition);
		edtKeys = (EditText) this.findViewById(R.id.edtKeys);
		edtKeys.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					search();
				}
				// Returning false leaves the key event to the EditText's own handling after
				// search() has run.
				return false;
			}
		});
		edtKeys.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				// The clear button is visible only while the box holds at least one character.
				if (edtKeys.getText().toString().length() > 0) {
					btnDel.setVisibility(View.VISIBLE);
				} else {
					btnDel.setVisibility(View.INVISIBLE);
				}
			}
		});
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				edtKeys.setText("");
				btnDel.setVisibility(View.INVISIBLE);
			}
		});

		btnSearch = (Button) this.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});

		back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		txtQuery = (TextView) this.findViewById(R.id.txtQuery);
		lvHistory = (ListView) this.findViewById(R.id.lvHistory);
		// If constList has entries, the cached entry with PNo 111500 is rendered and no fetch is
		// started. If the list has entries but none with that PNo, no hot-search line is shown at
		// all.
		if (MainTab.constList != null && MainTab.constList.size() > 0) {
			for (ConstContentItem item : MainTab.constList) {
				if (item.getPNo() == 111500) {
					mHotSearch = createHotSearch(item.getContent());
					// onCreate runs on the UI thread, so this message is handled after onCreate
					// returns, once txtQuery is already bound.
					handler.sendEmptyMessage(Msg_HotLoadSucc);
					break;
				}
			}
		} else {
			Thread tGetHotSearch = new Thread(run_GetHotSearch);
			tGetHotSearch.start();
		}

		// History is read on every launch, whatever the hot-search source. Msg_HistoryLoadSucc
		// then binds it to lvHistory.
		Thread tHistory = new Thread(run_GetSearchHistory);
		tHistory.start();

		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// foot is the load-more row and footHistory holds the clear-history button. header_all
		// shows the result count and sits at position 0 of lvAll, so every result row is shifted
		// down by one.
		foot = mInflater.inflate(R.layout.list_more, null, false);
		footHistory = mInflater.inflate(R.layout.search_history_foot, null, false);
		header_all = mInflater.inflate(R.layout.search_list_header, null, false);
		header_all.setFocusable(false);
		header_all.setClickable(false);
		Button btnDelete = (Button) footHistory.findViewById(R.id.btnDelete);

		foot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is cleared in the finally block of other_LoadMore, so taps made during
				// a load are ignored.
				if (mLoadMore_All) {
					return;
				}
				mLoadMore_All = true;
				processDialog.show();
				Thread thread = new Thread(other_LoadMore);
				thread.start();
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Category 2 is the same code that search() saves under and run_GetSearchHistory
				// reads. The history message then rebuilds the adapter, and with the list empty
				// the footer is not added back.
				boolean bSucc = db.deleteAllSearchHistoryKeys(2);
				if (bSucc) {
					li_keys.clear();
					handler.sendEmptyMessage(Msg_HistoryLoadSucc);
					Toast.makeText(NewsSearch.this, "成功清空搜索历史", Toast.LENGTH_SHORT).show();
				}
			}
		});

		lvAll = (ListView) this.findViewById(R.id.lvAll);
		lvAll.setOnScrollListener(scrollListener);
		lvAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Position 0 is the header, so position p maps to li_all[p - 1]. For example,
				// tapping position 3 opens li_all[2].
				if (arg2 < 1) {
					return;
				}
				int pos = arg2;
				if (li_all != null && !li_all.isEmpty() && pos <= li_all.size()) {
					// Load-more starts here only when pos is inside li_all but beyond the
					// adapter's count.
					if (pos > allAdapter.getCount()) {
						if (lvAll.getFooterViewsCount() > 0 && !mLoadMore_All) {
							mLoadMore_All = true;
							processDialog.show();
							Thread thread = new Thread(other_LoadMore);
							thread.start();
							lvAll.clearFocus();
						}
					} else {
						DataItem item = (DataItem) li_all.get(pos - 1);
						if (item != null) {
							int type = item.getTypeid();
							Bundle bundle = new Bundle();
							bundle.putInt("id", item.getId());
							// All_KeyPattern is set in Msg_LoadAll from the last completed search,
							// and the detail screen receives it together with the id.
							bundle.putInt("dataType", 2001);
							bundle.putBoolean("ShowTime", true);
							bundle.putString("KeyPattern", All_KeyPattern);
							Intent intent = new Intent(NewsSearch.this, DataContent.class);
							intent.putExtras(bundle);
							startActivity(intent);
							overridePendingTransition(R.anim.right2left, R.anim.hold);
						}
					}
				}
			}
		});

		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (arg2 < 0) {
					return;
				}
				int pos = arg2;
				// lvHistory has no header, so positions map straight to li_keys. The footer sits
				// at position li_keys.size(), fails this check, and handles its own button
				// instead.
				if (li_keys != null && !li_keys.isEmpty() && pos < li_keys.size()) {
					String keys = li_keys.get(pos);
					edtKeys.setText(keys);
					search();
				}
			}
		});

	}

	/**
	 * Renders mHotSearch as HTML and then rebuilds its spans. Each URLSpan is swapped for a
	 * MyURLSpan, so tapping a link runs a search for its href text instead of opening it as a URL.
	 */
	private void SetHotQuery() {
		txtQuery.setText(Html.fromHtml(mHotSearch));
		// Setting a movement method makes the TextView keep its text as Spannable, which lets the
		// branch below run.
		txtQuery.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = txtQuery.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) txtQuery.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			ForegroundColorSpan[] colors = sp.getSpans(0, end, ForegroundColorSpan.class);

			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// clearSpans also removes the colour spans, so the second loop copies them back.
			// Offsets read from sp still fit because style has the same characters.
			style.clearSpans();// should clear old spans
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			for (ForegroundColorSpan color : colors) {
				style.setSpan(new ForegroundColorSpan(color.getForegroundColor()), sp.getSpanStart(color), sp
						.getSpanEnd(color), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			txtQuery.setText(style);
		}
	}

	/**
	 * Holds a link's href text. A tap hides the keyboard, puts the text in the search box and
	 * searches it.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String mKeys;

		MyURLSpan(String value) {
			this.mKeys = value;
		}

		@Override
		public void onClick(View widget) {
			hideInput();
			edtKeys.setText(this.mKeys);
			search();
		}
	}

	private String createHotSearch(String keys) {
		// Blank lines are skipped, and the other lines are used untrimmed as both href and link
		// text. For example, "a\n\nb" yields two links joined by non-breaking spaces under the
		// label, while empty input returns "".
		String[] list = keys.split("\n");
		String result = "";
		for (String key : list) {
			if (key.trim().length() >= 1) {
				if (result.length() > 0) {
					result += "&nbsp; &nbsp;";
				}
				result += "<a href=\"" + key + "\"><font color='#0080FF'>" + key + "</font></a>";
			}
		}
		if (result.length() > 0) {
			result = "热门搜索: " + result;
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void search() {
		// Surrounding spaces are dropped before the length check, so input made only of spaces
		// gets the prompt toast.
		String strKeys = edtKeys.getText().toString().trim();
		if (strKeys.length() < 1) {
			Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
		} else {
			hideInput();
			doSearch(strKeys);
			// The keyword is saved under category 2 with the current millisecond time, even when
			// doSearch ignores it because a search is already running.
			db.saveSearchHistory(strKeys, 2, new Date().getTime());
		}
	}

	private void openLogin() {
		Intent intent = new Intent(this, Login.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		// The result comes back to onActivityResult under RC_Login, which takes no action.
		startActivityForResult(intent, RC_Login);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}

	private void doSearch(String strKeys) {
		// isSearching is cleared only by the Handler after it handles a message. A new search
		// starts from an empty li_all and page 1 before the worker thread begins.
		if (!isSearching) {
			isSearching = true;
			SearchKeys = strKeys;
			processDialog.show();
			li_all = Collections.synchronizedList(new ArrayList<DataItem>());
			pageIndex_All = 1;

			Thread tAll = new Thread(other_run);
			tAll.start();
		}
	}

	private DataItemSystem manAll;
	private String mHotSearch = "";
	private MyApp appState;

	private ProgressDialog processDialog;
	private ToolSystem manTool;

	private SearchHistoryListAdapter keysAdapter;
	private DatabaseManager db;

	private ListView lvAll = null;
	private DataListAdapter allAdapter;
	/**
	 * The worker threads replace this reference and the Handler appends to it, so the count and
	 * footer checks read whichever list is current.
	 */
	private List<DataItem> li_all = Collections.synchronizedList(new ArrayList<DataItem>());
	private int pageIndex_All = 1; // 资讯最新数据的当前页
	private static final int Msg_LoadAll = 1;
	private static final int Msg_LoadAllMore = 101;
	private final int RC_View = 1;
	private final int RC_Login = 2;
	private final int RC_Add = 3;
	private final int RC_Reg = 4;

	private SharedPreferences sharePre;
	private EditText edtKeys;
	private LinearLayout llCondition; // 搜索条件
	private Button btnSearch, back, btnDel;
	private TextView txtQuery;
	private boolean isSearching = false;
	private String SearchKeys = "";
	private ListView lvHistory;
	private List<String> li_keys = Collections.synchronizedList(new ArrayList<String>());
	private View foot;
	private View footHistory; // 搜索历史底部
	private View header_all;
	private Button btnDelete;
	private String All_Last_SearchKeys = " ";
	private String All_KeyPattern = "";

	private static final int Msg_RefreshTime = 1000;
	private static final int Msg_RefreshList = 1001;
	/**
	 * This value changes only through SetCurrentTime.
	 */
	private long mCurrentTime = (new Date()).getTime();; // 当前标准时间
	private Timer timer;
	private static final int Msg_Error = -1;
	private static final int Msg_HotLoadSucc = 301;
	private static final int Msg_HistoryLoadSucc = 302;
	private boolean mLoadMore_All = false; // 加载更多
	private boolean mLoad_All = false;
	private boolean mSearching_All = false;

	Runnable run_GetHotSearch = new Runnable() {
		public void run() {
			try {
				// First renders what getHistory returns for (111500, 5000), the same pair later
				// handed to SaveToHistoryThread. It then fetches the current content, parses its
				// XML, re-renders it and saves it on another thread.
				String result = manTool.getHistory(111500, 5000, NewsSearch.this);
				mHotSearch = createHotSearch(result);
				handler.sendEmptyMessage(Msg_HotLoadSucc);

				ResultData data = manTool.GetConstContent(111500);
				if (data.isSucc()) {
					result = manTool.readContentXML(data.getData().toString());
					mHotSearch = createHotSearch(result);
					handler.sendEmptyMessage(Msg_HotLoadSucc);
					SaveToHistoryThread saveHistory = new SaveToHistoryThread(111500, 5000,
							result, NewsSearch.this);
					saveHistory.start();
				}
			} catch (Exception e) {
				// Failures are only printed, so the line keeps whatever was rendered last.
				e.printStackTrace();
			}
		}
	};
	Runnable run_GetSearchHistory = new Runnable() {
		public void run() {
			// The reference is replaced rather than filled, and the Handler rebuilds the adapter
			// around the new list.
			li_keys = db.getAllSearchHistoryKeys(2);
			System.out.println("keys count:" + li_keys.size());
			handler.sendEmptyMessage(Msg_HistoryLoadSucc);
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires only when scrolling stops with the last row visible. Unlike a tap on the
			// footer, this load-more shows no progress dialog.
			if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					&& (view.getLastVisiblePosition() == view.getCount() - 1)) {

				if (lvAll.getFooterViewsCount() > 0) {
					if (mLoadMore_All) {
						return;
					}
					mLoadMore_All = true;
					Thread thread = new Thread(other_LoadMore);
					thread.start();
				}
				// If the footer is missing while fewer items are loaded than TotalCount, it is put
				// back. Removing it first keeps a single copy.
				if (lvAll.getFooterViewsCount() < 1 && li_all.size() < manAll.TotalCount) {
					lvAll.removeFooterView(foot);
					lvAll.addFooterView(foot);
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_HotLoadSucc:
				SetHotQuery();
				break;
			case Msg_HistoryLoadSucc:
				// Removing before adding keeps a single footer across reloads, and the footer is
				// kept only while there are keys to clear.
				lvHistory.removeFooterView(footHistory);
				if (li_keys.size() > 0) {
					lvHistory.addFooterView(footHistory);
				}
				keysAdapter = new SearchHistoryListAdapter(NewsSearch.this, li_keys);
				lvHistory.setAdapter(keysAdapter);
				break;
			case Msg_Error:
				// The empty result list is hidden only when nothing has been loaded yet. An
				// earlier page stays visible after an error.
				if (lvAll.getVisibility() == View.VISIBLE && li_all.size() <= 0) {
					lvAll.setVisibility(View.GONE);
				}
				Toast.makeText(NewsSearch.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			case Msg_LoadAll:
				llCondition.setVisibility(View.GONE);
				lvAll.setVisibility(View.VISIBLE);
				// Removing the header and footer before re-adding them stops repeated searches
				// from stacking duplicates. For example, with TotalCount 45 and 20 items loaded,
				// the footer is added.
				All_Last_SearchKeys = SearchKeys;
				All_KeyPattern = manAll.KeyPattern;
				String strMsg = "共找到 " + manAll.TotalCount + " 条新闻";
				TextView tvRemark = (TextView) header_all.findViewById(R.id.tvRemark);
				tvRemark.setText(strMsg);
				lvAll.removeHeaderView(header_all);
				lvAll.addHeaderView(header_all);
				if (li_all.size() < manAll.TotalCount) {
					lvAll.removeFooterView(foot);
					lvAll.addFooterView(foot);
				} else {
					lvAll.removeFooterView(foot);
				}
				allAdapter = new DataListAdapter(NewsSearch.this, li_all);
				allAdapter.setContainHtml(true);
				lvAll.setAdapter(allAdapter);

				mLoad_All = true;
				break;
			case Msg_LoadAllMore:
				// Appending happens here on the UI thread. For example, 40 of 45 items keeps the
				// footer, and reaching 45 removes it.
				li_all.addAll((List<DataItem>) msg.obj);
				if (li_all.size() >= manAll.TotalCount) {
					lvAll.removeFooterView(foot);
				}
				allAdapter.notifyDataSetChanged();
				break;
			case Msg_RefreshTime:
			case Msg_RefreshList:
				if (allAdapter != null) {
					allAdapter.notifyDataSetChanged();
				}
				break;
			}
			// This runs for every message code, including hot-search and history loads.
			isSearching = false;
			processDialog.dismiss();
		};
	};

	Runnable other_run = new Runnable() {
		public void run() {
			try {
				mSearching_All = true;

				// Page 1 is requested with code 166 for SearchKeys. li_all is assigned on this
				// thread before the message is sent, so the Handler sees the new list.
				appState.getPNo();
				ResultData result = manAll.searchDataItem(166, SearchKeys, 1);
				if (result.isSucc()) {
					li_all = Collections.synchronizedList((List<DataItem>) result.getData());
					handler.sendEmptyMessage(Msg_LoadAll);
				} else {
					li_all = Collections.synchronizedList(new ArrayList<DataItem>());
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(Msg_Error);
			} finally {
				mSearching_All = false;
			}
		}
	};
	Runnable other_LoadMore = new Runnable() {
		public void run() {
			try {
				appState.getPNo();

				// The next page is pageIndex_All + 1, and the index only advances after a
				// successful fetch. A failed request sends Msg_Error and leaves it unchanged.
				ResultData result = manAll.searchDataItem(166, SearchKeys, pageIndex_All + 1);
				if (result.isSucc()) {
					List<DataItem> newsMore = (List<DataItem>) result.getData();
					// The list is appended by the handler on the UI thread just before it calls
					// notifyDataSetChanged.
					pageIndex_All++;
					handler.sendMessage(handler.obtainMessage(Msg_LoadAllMore, newsMore));
				} else {
					handler.sendEmptyMessage(Msg_Error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared whether or not the fetch worked, so scrolling or tapping can start
				// another load.
				mLoadMore_All = false;
			}

		}
	};

	private void SetCurrentTime(long time) {
		// Zero and negative times are ignored, so mCurrentTime keeps its earlier value.
		if (time > 0) {
			mCurrentTime = time;
		}
	}

	private void hideInput() {
		Util.hideSoftInput(this);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RC_Add and RC_Reg act, and only on RESULT_OK. RC_Add reruns the current keyword,
		// and RC_Reg opens the login screen.
		if (requestCode == RC_View) {

		} else if (requestCode == RC_Login) {

		} else if (requestCode == RC_Add) {
			if (resultCode == RESULT_OK) {
				doSearch(SearchKeys);
			}
		} else if (requestCode == RC_Reg) {
			if (resultCode == RESULT_OK) {
				openLogin();
			}
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first ACTION_DOWN of Back is handled here, and any other Back event goes to
			// default dispatch. A Menu key down is consumed, so no options menu opens.
			if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				goBack();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (action == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void goBack() {
		// With the condition panel showing, the screen closes with a slide. From the results it
		// returns to the panel, clears the box and reloads history, so keywords just searched
		// appear.
		if (llCondition.getVisibility() == View.VISIBLE) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		} else {
			lvAll.setVisibility(View.GONE);

			llCondition.setVisibility(View.VISIBLE);
			edtKeys.setText("");
			Thread tHistory = new Thread(run_GetSearchHistory);
			tHistory.start();
		}
	}
}
