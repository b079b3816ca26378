/*
 * Tool screen whose nine tiles each open a fixed activity directly with a right-to-left slide,
 * while the back button and the back key close it with the reverse animation. It also carries the
 * same openNext menu routing as the other hub screen, choosing between MenuList and DataList from
 * the menu tree cached from MyApp. onActivityResult handles the RC_Ask request code by reading a
 * typeName and typeID from the returned extras and starting AskLawyerMain with them. Visits are
 * logged through TraceSystem at creation and through StatService on resume and pause.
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
import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.DataList;
import com.sydara.dgwq.activitys.IncomeTax;
import com.sydara.dgwq.activitys.Job;
import com.sydara.dgwq.activitys.MenuList;
import com.sydara.dgwq.activitys.NXJSJ;
import com.sydara.dgwq.activitys.NZJGS;
import com.sydara.dgwq.activitys.SBCX;
import com.sydara.dgwq.activitys.SYQSJ;
import com.sydara.dgwq.activitys.ZDGZCX;
import com.sydara.dgwq.activitys.ZFGJJ;
import com.sydara.dgwq.util.MenuItem;
import com.sydara.dgwq.util.MenuSystem;
import com.sydara.dgwq.util.TraceSystem;

import java.util.List;

public class GongJu extends Activity {
	
	/**
	 * Request code matched in onActivityResult; a result arriving with any other code is ignored.
	 */
	private final int RC_Ask = 2;
	
	private Button back;
	private LinearLayout llAsk,llGsjs,llSbcx,llZfgjj,llZdgz,llNzjgs,llSyqsj,llNxjsj,llSjzg;
	
	private Bundle bundle;
	/**
	 * Shared by every tile listener and openNext, and overwritten on each tap before the activity
	 * is started.
	 */
	private Intent intent = null;
	
	private String mainTitle;
	
	/**
	 * Null until openNext first runs, then reused so the MyApp lookup happens only once while it
	 * returns a non-null list.
	 */
	private List<MenuItem> all_menu;
	private MenuSystem menuSystem;
	private MyApp appState;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gongju);
		
		TraceSystem.addTrace(this, "");
		
		menuSystem = new MenuSystem();
		// Only openNext sends this as the mainTitle extra; the direct-launch tiles below send no
		// extras at all.
		mainTitle =  this.getString(R.string.main_tab_zcgj);
		
		back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// No enter animation for the screen underneath; this one slides out with
				// left2right, the reverse of the right2left used to open the tools.
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		
		llAsk = (LinearLayout) this.findViewById(R.id.llAsk);
		llAsk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened with no extras, unlike the relaunch from onActivityResult, which supplies
				// typeID and typeName.
				intent = new Intent(GongJu.this, AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		llGsjs = (LinearLayout) this.findViewById(R.id.llGsjs);
		llGsjs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GongJu.this, IncomeTax.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);						
			}
		});
		
		llSbcx = (LinearLayout) this.findViewById(R.id.llSbcx);
		llSbcx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GongJu.this, SBCX.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);						
			}
		});
		
		llZfgjj = (LinearLayout) this.findViewById(R.id.llZfgjj);
		llZfgjj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GongJu.this, ZFGJJ.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);						
			}
		});

		llZdgz = (LinearLayout) this.findViewById(R.id.llZdgz);
		llZdgz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GongJu.this, ZDGZCX.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);						
			}
		});

		llNzjgs = (LinearLayout) this.findViewById(R.id.llNzjgs);
		llNzjgs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GongJu.this, NZJGS.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);						
			}
		});
		
		llSyqsj = (LinearLayout) this.findViewById(R.id.llSyqsj);
		llSyqsj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GongJu.this, SYQSJ.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);						
			}
		});

		llNxjsj = (LinearLayout) this.findViewById(R.id.llNxjsj);
		llNxjsj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GongJu.this, NXJSJ.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);						
			}
		});

		llSjzg = (LinearLayout) this.findViewById(R.id.llSjzg);
		llSjzg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(GongJu.this, Job.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);						
			}
		});

	}
	
	/**
	 * The menu tree decides the target. An id with children opens MenuList with id and title, and
	 * any other id opens DataList with pid and local, both carrying mainTitle. For example, an id
	 * with an entry under it yields MenuList with id set to that value.
	 */
	private void openNext(int nID,String strTitle,String strMainTitle) {
		bundle=new Bundle();
		bundle.putString("mainTitle", strMainTitle);
		if(all_menu == null) {
			// The cast assumes MyApp is the application class; the result is cached in all_menu
			// for later calls.
			appState = ((MyApp)getApplicationContext());
			all_menu = appState.getMenu();
		}
		if (menuSystem.hasChild(nID, all_menu)) {					// has subordinate
			bundle.putInt("id", nID);
			bundle.putString("title", strTitle);
			intent = new Intent(GongJu.this, MenuList.class);
		} else {													// no subordinate
			bundle.putInt("pid", nID);
			bundle.putString("local", strTitle);
			intent = new Intent(GongJu.this, DataList.class);
		}

		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press, not auto-repeats, runs finish with the exit animation, and the
		// event is still passed on to the superclass.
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
		// changing the lifecycle.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to RC_Ask is acted on; cancelled results and other request codes
		// fall through with nothing done.
		if(requestCode == RC_Ask) {
			if(resultCode==RESULT_OK) {
				// Reassigns the shared bundle field, replacing whatever openNext last built there.
				bundle = data.getExtras();
				if(bundle!=null) {
					String typeName = bundle.getString("typeName"); 
					// getInt yields 0 when the reply has no typeID, so a missing id is forwarded
					// as 0, while a missing typeName is forwarded as null.
					int typeID = bundle.getInt("typeID");
					// The two values are copied into a new Bundle rather than forwarding the
					// received one, so only typeID and typeName reach AskLawyerMain.
					Intent iAsk = new Intent(GongJu.this, AskLawyerMain.class);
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
