/*
 * Hub screen that turns taps on its tiles into navigation. The back button and the hardware back
 * key close it with a slide-out animation, the search tile opens Search, and each of the other
 * eight tiles passes a fixed menu id and its label to openNext. openNext loads the application's
 * menu list from MyApp once and reuses it. It asks MenuSystem whether that id has children to
 * choose between MenuList and DataList, and passes this screen's title along as mainTitle. Visits
 * are logged through TraceSystem at creation and through StatService on resume and pause.
 */
package com.sydara.dgwq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.activitys.DataList;
import com.sydara.dgwq.activitys.MenuList;
import com.sydara.dgwq.util.MenuItem;
import com.sydara.dgwq.util.MenuSystem;
import com.sydara.dgwq.util.TraceSystem;

import java.util.List;

public class DaiBan extends Activity {

	private Button back;
	private LinearLayout llDbsb,llDatg,llWjyg,llYwx,llTj,llHkdd,llSbzy,llGsrd,llSearch;
	
	/**
	 * Rebuilt on each openNext call, so only the latest one is held.
	 */
	private Bundle bundle;
	/**
	 * Shared by every listener and by openNext; each tap overwrites it before starting the
	 * activity, so it only holds the most recently launched intent.
	 */
	private Intent intent = null;
	
	private String mainTitle;
	
	/**
	 * Null until the first openNext call, then cached for the life of this activity so later taps
	 * skip the MyApp lookup.
	 */
	private List<MenuItem> all_menu;
	private MenuSystem menuSystem;
	private MyApp appState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.daiban);
		
		TraceSystem.addTrace(this, "");
		
		menuSystem = new MenuSystem();
		// Resolved once here and passed unchanged by every tile as the mainTitle extra.
		mainTitle = this.getString(R.string.main_tab_dbsx);
		
		back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Enter animation 0 means none for the screen underneath; this screen slides out
				// with left2right, the reverse of the right2left used when opening children.
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		
		llSearch = (LinearLayout) this.findViewById(R.id.llSearch);
		llSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(DaiBan.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);						
			}
		});
		
		llHkdd = (LinearLayout) this.findViewById(R.id.llHkdd);
		llHkdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id goes straight to openNext: for example 181 leads to MenuList with id=181
				// if the cached menu has an entry under 181, otherwise to DataList with pid=181.
				int nID = 181;
				String strTitle = DaiBan.this.getString(R.string.icon_text_hkdd);
				openNext(nID,strTitle,mainTitle);
			}
		});
		
		llDbsb = (LinearLayout) this.findViewById(R.id.llDbsb);
		llDbsb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 182;
				String strTitle = DaiBan.this.getString(R.string.icon_text_dbsb);
				openNext(nID,strTitle,mainTitle);
			}
		});
		
		llDatg = (LinearLayout) this.findViewById(R.id.llDatg);
		llDatg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 183;
				String strTitle = DaiBan.this.getString(R.string.icon_text_datg);
				openNext(nID,strTitle,mainTitle);
			}
		});

		llSbzy = (LinearLayout) this.findViewById(R.id.llSbzy);
		llSbzy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 185;
				String strTitle = DaiBan.this.getString(R.string.icon_text_sbzy);
				openNext(nID,strTitle,mainTitle);
			}
		});
		
		llGsrd = (LinearLayout) this.findViewById(R.id.llGsrd);
		llGsrd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				int nID = 186;
				String strTitle = DaiBan.this.getString(R.string.icon_text_gsrd);
				openNext(nID,strTitle,mainTitle);
			}
		});
	
		llWjyg = (LinearLayout) this.findViewById(R.id.llWjyg);
		llWjyg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				int nID = 187;
				String strTitle = DaiBan.this.getString(R.string.icon_text_wjyg);
				openNext(nID,strTitle,mainTitle);
			}
		});
		
		llTj = (LinearLayout) this.findViewById(R.id.llTj);
		llTj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 194;
				String strTitle = DaiBan.this.getString(R.string.icon_text_tj);
				openNext(nID,strTitle,mainTitle);
			}
		});
		
		llYwx = (LinearLayout) this.findViewById(R.id.llYwx);
		llYwx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				int nID = 193;
				String strTitle = DaiBan.this.getString(R.string.icon_text_ywx);
				openNext(nID,strTitle,mainTitle);
			}
		});
	}
	
	/**
	 * The destination comes from the menu tree rather than from the tile. The two branches use
	 * different extra keys (id and title versus pid and local), so those names must match what
	 * each destination reads.
	 */
	private void openNext(int nID,String strTitle,String strMainTitle) {
		bundle=new Bundle();
		bundle.putString("mainTitle", strMainTitle);
		if(all_menu == null) {
			// The cast assumes MyApp is the application class; if getMenu returns null, all_menu
			// stays null and the lookup repeats on the next tap.
			appState = ((MyApp)getApplicationContext());
			all_menu = appState.getMenu();
		}
		if (menuSystem.hasChild(nID, all_menu)) {					// has subordinate
			bundle.putInt("id", nID);
			bundle.putString("title", strTitle);
			intent = new Intent(DaiBan.this, MenuList.class);
		} else {													// no subordinate
			bundle.putInt("pid", nID);
			bundle.putString("local", strTitle);
			intent = new Intent(DaiBan.this, DataList.class);
		}

		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the initial press, not key auto-repeats, triggers the exit animation, and the event
		// still goes on to the superclass handler.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown( keyCode, event);    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume is matched by the StatService.onPause call below; keep the two together when
		// changing the lifecycle methods.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
