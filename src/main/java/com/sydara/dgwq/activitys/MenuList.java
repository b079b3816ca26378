/*
 * Shows one level of the menu tree kept in MyApp. It reads a parent id, a breadcrumb title and a
 * main title from the launching extras, lists that parent's children through
 * MenuSystem.getMenuByPID and MenuListAdapter, and routes each tap by the item's type id. Type 0
 * items open either another MenuList one level deeper or a DataList, and the breadcrumb grows with
 * ">". Types 1000, 1008, 1010 and 1011 open Search, the item's URL, or law and case search URLs
 * that are fetched once and then cached in MyApp. Backgrounds follow screen orientation and are
 * set again on configuration change.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.MenuItem;
import com.sydara.dgwq.util.MenuSystem;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.MenuListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MenuList extends Activity {
	private Button back, search, set;
	private TextView main_title;
	private TextView path;
	private ListView lvList = null;
	private MenuListAdapter adapter = null;
	private Intent intent;

	private LinearLayout llResult, llTitle, llAsk;

	private List<MenuItem> items;
	private List<MenuItem> all_menu;
	private MenuSystem menuSystem;
	private Bundle bundle; // 传值
	private String pTitle;
	private String mainTitle;
	private MyApp appState;
	
	private View foot;
	
	/**
	 * Request code checked in onActivityResult for results from the ask flow.
	 */
	private final int RC_Ask = 2;	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menulist);

		llResult = (LinearLayout) findViewById(R.id.llResult);
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		foot = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_footer_empty, null, false);
		
		// Called after llResult and llTitle are bound, because setScreenView sets their
		// backgrounds.
		setScreenView();
		
		main_title = (TextView) findViewById(R.id.main_title);
		
		llAsk = (LinearLayout) findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(MenuList.this, AskLawyerMain.class);
				startActivity(intent);
				MenuList.this.overridePendingTransition(R.anim.right2left,R.anim.hold);
			}
		});
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MenuList.this.finish();
				MenuList.this.overridePendingTransition(0, R.anim.left2right);
			}
		});

		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(MenuList.this, Search.class);
				startActivity(intent);
			}
		});

		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(MenuList.this, Set.class);
				startActivity(intent);
			}
		});

		path = (TextView) findViewById(R.id.path);
		lvList = (ListView) findViewById(R.id.lvList);

		intent = getIntent();
		bundle = intent.getExtras();// 获取传过来的值
		// The extras and "mainTitle" must be present, since both are dereferenced here without a
		// null check.
		int pid = bundle.getInt("id");
		pTitle = bundle.getString("title");
		mainTitle = bundle.getString("mainTitle").trim();
		
		path.setText(pTitle);
		main_title.setText(mainTitle);

		// 保存每次启动信息
		TraceSystem.addTrace(MenuList.this, pid + "");
		// 把所有菜单放入集合
		menuSystem = new MenuSystem();
		appState = ((MyApp) getApplicationContext());
		
		// 从appState获取全部菜单，再取出当前菜单的子菜单
		all_menu = appState.getMenu();
		items = new ArrayList<MenuItem>();
		// Replaces the empty list with the children of pid taken from the full menu.
		items = menuSystem.getMenuByPID(pid, all_menu);	
		
		if(items.size()>0){
			// The empty footer is added only when there is at least one item to list.
			lvList.addFooterView(foot);
		}else{
			lvList.removeFooterView(foot);
		}

		adapter = new MenuListAdapter(MenuList.this, items);
		lvList.setAdapter(adapter);

		lvList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				MenuItem item = adapter.getSelectedItem(arg2);
				int typeId = item.getTypeid();				
				switch (typeId) {
				case 0:
					// With breadcrumb "A" and item "B", the child gets "A>B". A nested MenuList
					// receives it under "title" with the key "id", while DataList receives it
					// under "local" with the key "pid".
					if (item.isHasChild()) {
						bundle = new Bundle();
						bundle.putInt("id", item.getId());
						bundle.putString("title", pTitle + ">" + item.getTitle());
						bundle.putString("mainTitle", mainTitle);

						intent = new Intent(MenuList.this, MenuList.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						bundle = new Bundle();
						bundle.putInt("pid", item.getId());
						bundle.putString("local", pTitle + ">" + item.getTitle());
						bundle.putString("mainTitle", mainTitle);

						intent = new Intent(MenuList.this, DataList.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					MenuList.this.overridePendingTransition(R.anim.right2left,R.anim.hold);	
					break;
				// Passes the type id on to Search. Unlike type 0, no slide animation is applied.
				case 1000:
					// 搜素
					bundle = new Bundle();
					bundle.putInt("typeId", typeId);

					intent = new Intent(MenuList.this, Search.class);
					intent.putExtras(bundle);
					startActivity(intent);		
					break;
				case 1008:
					// 打开菜单项的链接
					String url=item.getUrl();
					// A null or empty URL does nothing.
					if(url!=null && url.length()>=1){
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					}
					break;
				case 1010:
					// 法律检索
					String law_uri = appState.getLawSearchUrl();
					// The first tap fetches the URL through ToolSystem and stores it in MyApp, so
					// later taps from any screen reuse the cached value.
					if(law_uri == null || law_uri.length() < 1){
						ToolSystem law_toolSystem = new ToolSystem();
						law_uri = law_toolSystem.getMobileLawSearchUrl();
						appState.setLawSearchUrl(law_uri);
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(law_uri)));
					break;
				case 1011:
					// 案例检索
					String case_uri = appState.getCaseSearchUrl();
					// Same lazy fetch-and-cache as the law search, but for the case search URL.
					if(case_uri == null || case_uri.length() < 1){
						ToolSystem case_toolSystem = new ToolSystem();
						case_uri = case_toolSystem.getMobileCaseSearchUrl();
						appState.setCaseSearchUrl(case_uri);
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(case_uri)));
					break;
				// Any other type id is ignored.
				default:
					break;
				}
			}
		});
	}

	/**
	 * Android calls this instead of recreating the activity only for the changes the manifest
	 * declares. In that case onCreate does not run again, so the backgrounds are reapplied here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// If the keyboard is shown or the screen rotation changed, re-set
		// the background:
		super.onConfigurationChanged(newConfig);

		setScreenView();
	}
	
	private void setScreenView() {
		// Portrait gets the normal drawables and every other orientation gets the "_land" ones.
		if (Util.ScreenOrient(this) == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			llResult.setBackgroundResource(R.drawable.sub_bg_main);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);
		} else {
			llResult.setBackgroundResource(R.drawable.sub_bg_main_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
		}
	}

	// 手机自带返回键功能
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {			
			MenuList.this.finish();
			MenuList.this.overridePendingTransition(0,R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//百度统计
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		
		//百度统计
		StatService.onPause(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the returned typeName and typeID to a new AskLawyerMain screen. Cancelled
		// results or missing extras start nothing.
		if(requestCode == RC_Ask){
			if (resultCode == RESULT_OK) {
					bundle = data.getExtras();
					if (bundle != null) {
						String typeName = bundle.getString("typeName");
						int typeID = bundle.getInt("typeID");
						
						Intent iAsk = new Intent(MenuList.this, AskLawyerMain.class);
						Bundle b = new Bundle();
						b.putInt("typeID", typeID);
						b.putString("typeName", typeName);
						iAsk.putExtras(b);
                        startActivity(iAsk);
					}
			}
		}
	}
}
