/*
 * Shows a menu screen whose tiles each open a category, plus entries for search and for asking a
 * lawyer. Each category tile passes a fixed numeric id and a title to openNext. openNext loads the
 * app-wide menu list from MyApp on the first call and keeps it in all_menu. It then opens MenuList
 * when the id has child items and DataList otherwise. The intent and bundle fields are shared by
 * all handlers and replaced on each tap. onActivityResult relaunches AskLawyerMain with a type id
 * and name when a result for request code RC_Ask comes back successfully.
 */
package com.sydara.dgwq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.DataList;
import com.sydara.dgwq.activitys.MenuList;
import com.sydara.dgwq.util.MenuItem;
import com.sydara.dgwq.util.MenuSystem;
import com.sydara.dgwq.util.TraceSystem;

import java.util.List;

public class ZiXueZiCa extends Activity {
	private MenuSystem menuSystem;
	private String mainTitle;
	private Bundle bundle;
	private Intent intent;
	private MyApp appState;
	private Button back;
	/**
	 * Clickable rows of the layout; onCreate gives each one its own click listener.
	 */
	private LinearLayout llSearch, llAsk, llDgwq, llLdht, llBcpc, llGzgs, llGsjb, llGszyb,llNzgbh,llShbx,llBysjy,llQtyg;
	private List<MenuItem> all_menu;
	/**
	 * Request code that onActivityResult compares against before it reads the returned type
	 * extras.
	 */
	private final int RC_Ask=2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zixuezica);
		TraceSystem.addTrace(this, "");
		menuSystem=new MenuSystem();
		mainTitle = getString(R.string.main_item_zixuezica);

		back = (Button) findViewById(R.id.back);
		// Leaving uses no enter animation and the left2right exit animation, which is the reverse
		// of the right2left used when opening screens from here.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		llSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(ZiXueZiCa.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		llAsk = (LinearLayout) findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(ZiXueZiCa.this, AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		// This tile and the ones below all follow the same pattern: a hard-coded menu id and a
		// title resource go to openNext, together with mainTitle, which the next screen receives
		// as the "mainTitle" extra.
		llDgwq = (LinearLayout) findViewById(R.id.llDgwq);
		llDgwq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 8;
				String strTitle = getString(R.string.icon_text_zcss);
				openNext(nID, strTitle, mainTitle);
			}
		});
		
		llLdht = (LinearLayout) findViewById(R.id.llLdht);
		llLdht.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 4;
				String strTitle = getString(R.string.icon_text_ldht);
				openNext(nID, strTitle, mainTitle);
			}
		});

		llBcpc = (LinearLayout) findViewById(R.id.llBcpc);
		llBcpc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 5;
				String strTitle = getString(R.string.icon_text_bcpc);
				openNext(nID, strTitle, mainTitle);
			}
		});

		llGzgs = (LinearLayout) findViewById(R.id.llGzgs);
		llGzgs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 2;
				String strTitle = getString(R.string.icon_text_gzgs);
				openNext(nID, strTitle, mainTitle);
			}
		});

		llGsjb = (LinearLayout) findViewById(R.id.llGsjb);
		llGsjb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 79;
				String strTitle = getString(R.string.icon_text_gsjb);
				openNext(nID, strTitle, mainTitle);
			}
		});

		llGszyb = (LinearLayout) findViewById(R.id.llGszyb);
		llGszyb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 3;
				String strTitle = getString(R.string.icon_text_gszyb);
				openNext(nID, strTitle, mainTitle);
			}
		});
		llNzgbh = (LinearLayout) findViewById(R.id.llNzgbh);
		llNzgbh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 6;
				String strTitle = getString(R.string.icon_text_nzgbh);
				openNext(nID, strTitle, mainTitle);
			}
		});
	
		llShbx = (LinearLayout) findViewById(R.id.llShbx);
		llShbx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 7;
				String strTitle = getString(R.string.icon_text_shbx);
				openNext(nID, strTitle, mainTitle);
			}
		});
		llBysjy = (LinearLayout) findViewById(R.id.llBysjy);
		llBysjy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 196;
				String strTitle = getString(R.string.icon_text_bysjy);
				openNext(nID, strTitle, mainTitle);
			}
		});
		llQtyg = (LinearLayout) findViewById(R.id.llQtyg);
		llQtyg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nID = 201;
				String strTitle = getString(R.string.icon_text_qtyg);
				openNext(nID, strTitle, mainTitle);
			}
		});

	}
	/**
	 * Chooses the next screen from the menu tree, and the bundle keys depend on that choice.
	 * MenuList receives "id" and "title", while DataList receives "pid" and "local".
	 */
	private void openNext(int nID, String strTitle, String strMainTitle) {
		bundle = new Bundle();
		bundle.putString("mainTitle", strMainTitle);
		// The menu list is fetched from the application object only on the first tap and then
		// reused for every later tap on this screen.
		if(all_menu==null){
			appState = ((MyApp)getApplicationContext());
			all_menu=appState.getMenu();
		}
		// Example: tapping llLdht passes 4. If hasChild(4, all_menu) is true, MenuList opens with
		// id=4. Otherwise DataList opens with pid=4 and the same title under "local".
		if (menuSystem.hasChild(nID, all_menu)) {
			bundle.putInt("id", nID);
			bundle.putString("title", strTitle);
			intent = new Intent(ZiXueZiCa.this, MenuList.class);
		} else {
			bundle.putInt("pid", nID);
			bundle.putString("local", strTitle);
			if(nID==166)
				bundle.putBoolean("ShowTime", true);
			intent = new Intent(ZiXueZiCa.this, DataList.class);
		}
		// The extras are attached after the branch, so both targets also get "mainTitle".
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event, with repeat count 0, finishes with the exit animation.
		// Auto-repeated events skip this block, and super.onKeyDown runs in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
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
	    // Takes only an OK result for RC_Ask. It copies "typeID" and "typeName" into a new bundle
	    // for AskLawyerMain, and a result with no extras is ignored.
	    if (requestCode == RC_Ask && resultCode == RESULT_OK) {
	    	bundle=data.getExtras();
			if(bundle!=null){
				String typeName=bundle.getString("typeName");
				int typeID=bundle.getInt("typeID");
				Intent iAsk = new Intent(ZiXueZiCa.this, AskLawyerMain.class);
				Bundle b = new Bundle();
				b.putInt("typeID", typeID);
				b.putString("typeName", typeName);
				iAsk.putExtras(b);
				startActivity(iAsk);
			}
		}
	}
}
