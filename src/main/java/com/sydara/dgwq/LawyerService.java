/*
 * Shows a screen of lawyer services split into a free list and a paid list, each built in code
 * from PointSourceItem entries and bound to its own LawyerServiceListAdapter; tapping an entry
 * opens the screen matching its type ID. On resume, descriptions for the entries are looked up by
 * constant number, either from the shared MainTab.constList or, when that list is empty, through a
 * background LoadMoreRemarkThread that queries ToolSystem. saveRemark maps each constant number to
 * a type ID and stores the text on the matching entry, and the main-thread handler then refreshes
 * both adapters.
 */
package com.sydara.dgwq;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.CZQZ;
import com.sydara.dgwq.activitys.HireLawyer;
import com.sydara.dgwq.activitys.LawyerList;
import com.sydara.dgwq.activitys.PhoneAskFast;
import com.sydara.dgwq.activitys.PhoneAskLong;
import com.sydara.dgwq.activitys.WriteLawFile;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.PointSourceItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.wradapter.LawyerServiceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LawyerService extends Activity {
	/**
	 * Reassigned by the item click handlers to the intent of each screen they open, so after a tap
	 * it no longer holds the launching intent.
	 */
	private Intent intent;
	/**
	 * Extras of the launching intent; onActivityResult overwrites it with the result's extras.
	 */
	private Bundle bundle;
	private Button back;
	private ListView lvList = null;
	private LawyerServiceListAdapter adapter = null;
	private ListView lvFee = null;
	private LawyerServiceListAdapter adapterFee = null;
	private List<PointSourceItem> itemsSource;
	private List<PointSourceItem> itemsFee;
	/**
	 * Request code that onActivityResult checks before forwarding a result.
	 */
	private final int RC_Ask = 2;
	private TextView tvLawyer;
	private LinearLayout llLawyer;
	private ProgressDialog processDialog;
	/**
	 * Message codes for handler; only MSG_LoadRemarkInfoSucc has a case there, so any other code
	 * is ignored.
	 */
	private static final int MSG_LoadUserInfoSucc = 3;
	private static final int MSG_LoadRemarkInfoSucc = 4;
	private static final int MSG_LoadUserInfoFail = 5;
	private ToolSystem manTool;
	/**
	 * Set to true only by LoadMoreRemarkThread after a successful fetch, after which onResume
	 * skips loadRemark; the cached-list path leaves it false, so that path runs again on every
	 * resume.
	 */
	private boolean isLoadRemark = false;
	/**
	 * The cast throws ClassCastException unless the application object is a MyApp.
	 */
	private MyApp appState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lawyer_service);
		TraceSystem.addTrace(LawyerService.this, "");

		// The back button stays visible unless the caller passes showBack = false; with no extras
		// the default true holds.
		boolean isShowBack = true;
		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			isShowBack = bundle.getBoolean("showBack", true);
		}
		manTool = new ToolSystem();
		appState = ((MyApp)getApplicationContext());
		processDialog = new ProgressDialog(LawyerService.this);
		processDialog.setMessage("数据获取中...");

		tvLawyer = (TextView) findViewById(R.id.tvLawyer);
		llLawyer=(LinearLayout) findViewById(R.id.llLawyer);
		llLawyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LawyerService.this, LawyerList.class);
				LawyerService.this.startActivity(intent);
				LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LawyerService.this.finish();
				// No enter animation for the screen underneath; this one leaves with left2right.
				LawyerService.this.overridePendingTransition(0, R.anim.left2right);
			}
		});
		back.setVisibility(isShowBack ? View.VISIBLE : View.GONE);

		lvList = (ListView) findViewById(R.id.lvList);
		lvFee = (ListView) findViewById(R.id.lvFee);

		// The lists must exist before the adapters are built from them; saveRemark later sets
		// remarks on these same item objects.
		setSourceListData();
		setFeeListData();

		adapter = new LawyerServiceListAdapter(this, itemsSource);
		lvList.setAdapter(adapter);
		adapterFee = new LawyerServiceListAdapter(this, itemsFee);
		lvFee.setAdapter(adapterFee);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes itemsSource directly; that list holds only a type 1 entry, so
				// only the first case is reached with the current data.
				PointSourceItem pointSourceItem = itemsSource.get(position);
				switch (pointSourceItem.getTypeID()) {
				case 1:// 快速咨询
					intent = new Intent(LawyerService.this, AskLawyerMain.class);
					startActivity(intent);
					LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 2:// 电话办理
					intent = new Intent(LawyerService.this, PhoneAskFast.class);
					startActivity(intent);
					LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 3:// 我要长期电话咨询
					intent = new Intent(LawyerService.this, PhoneAskLong.class);
					startActivity(intent);
					LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 4:// 律师起草文件
					intent = new Intent(LawyerService.this, WriteLawFile.class);
					startActivity(intent);
					LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 5:// 聘请律师
					intent = new Intent(LawyerService.this, HireLawyer.class);
					startActivity(intent);
					LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 6:// 调查取证
					intent = new Intent(LawyerService.this, CZQZ.class);
					startActivity(intent);
					LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				}
			}
		});

		lvFee.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The fee list holds types 9, 4, 6 and 5; type 9 has no case here, so tapping it
				// does nothing.
				PointSourceItem pointSourceItem = itemsFee.get(position);
				switch (pointSourceItem.getTypeID()) {
				case 4:// 律师起草文件
					intent = new Intent(LawyerService.this, WriteLawFile.class);
					startActivity(intent);
					LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);	
					break;
				case 5:// 聘请律师
					intent = new Intent(LawyerService.this, HireLawyer.class);
					startActivity(intent);
					LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 6:// 调查取证
					intent = new Intent(LawyerService.this, CZQZ.class);
					startActivity(intent);
					LawyerService.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				}
			}
		});
	}
	
	private void loadRemark() {
		// Comma-separated constant numbers sent as one batch request, e.g.
		// "111800,111801,...,111815"; they are the same numbers saveRemark maps to type IDs.
		String strAllPNo = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",	// 所有需要获取的常量ID
						111800, 111801, 111802, 111803, 111804,
						111809, 111811, 111813, 111815);
		// An empty shared cache triggers the background fetch; otherwise matching entries are
		// taken from the cache and no request is made.
		if (MainTab.constList.size() < 1) {
			LoadMoreRemarkThread tAllRemark = new LoadMoreRemarkThread(strAllPNo);
			tAllRemark.start();
		}
		else {
			for (ConstContentItem item : MainTab.constList) {
				if (item.getPNo() == 111800
						|| item.getPNo() == 111801 || item.getPNo() == 111802
						|| item.getPNo() == 111803 || item.getPNo() == 111804
						|| item.getPNo() == 111809
						|| item.getPNo() == 111811 || item.getPNo() == 111813
						|| item.getPNo() == 111815) {
					saveRemark(item.getPNo(), item.getContent());
					// One refresh message is sent per matching cached entry, so one call can post
					// several refreshes.
					handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!isLoadRemark) {
			loadRemark();	// 读取服务项目描述
		}
		appState.getPNo();
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages run there,
	 * letting the background thread trigger adapter refreshes that must happen on the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_LoadRemarkInfoSucc:
				adapter.notifyDataSetChanged();
				adapterFee.notifyDataSetChanged();
				processDialog.dismiss();
				break;
			}
		}
	};
	
	/**
	 * Fetches all descriptions in one call off the main thread; on a failed result it returns
	 * without sending a message or setting isLoadRemark, so the next onResume tries again.
	 */
	private class LoadMoreRemarkThread extends Thread {
		private String constPNos;
		
		public LoadMoreRemarkThread(String constPNos) {
			this.constPNos = constPNos;
		}

		@Override
		public void run() {
			ResultData result = manTool.GetConstContentMore(constPNos);
			if(!result.isSucc()){
				return;
			}			
			List<ConstContentItem> items = manTool.readMoreContentXML(result.getData().toString());
			for (ConstContentItem item : items) {
				// saveRemark runs on this thread and writes into the items the adapters display;
				// the refresh follows through the handler.
				saveRemark(item.getPNo(), item.getContent());
			}
			handler.sendEmptyMessage(MSG_LoadRemarkInfoSucc);
			isLoadRemark = true;
		}
	}

	/**
	 * One entry, type 1, which opens AskLawyerMain when tapped.
	 */
	private void setSourceListData() {// 免费服务
		itemsSource = new ArrayList<PointSourceItem>();

		PointSourceItem linkItem = new PointSourceItem();	
		linkItem.setTypeID(1);
		linkItem.setLogoResourceID(R.drawable.icon_ask);
		linkItem.setTitle("免费在线咨询");
		itemsSource.add(linkItem);
	}

	/**
	 * Entries in display order are types 9, 4, 6 and 5; type 9 receives the description of
	 * constant 111815.
	 */
	private void setFeeListData() {// 收费服务
		itemsFee = new ArrayList<PointSourceItem>();

		PointSourceItem linkItem = new PointSourceItem();	
		linkItem.setTypeID(9);
		linkItem.setLogoResourceID(R.drawable.icon_dxsh);
		linkItem.setTitle("代写、审核合同、文档");
		itemsFee.add(linkItem);
		
		PointSourceItem linkItemDRFL = new PointSourceItem();
		linkItemDRFL.setTypeID(4);
		linkItemDRFL.setLogoResourceID(R.drawable.icon_flies);
		linkItemDRFL.setTitle("出具法律文件");
		itemsFee.add(linkItemDRFL);
		
		PointSourceItem linkItemDCQZ = new PointSourceItem();
		linkItemDCQZ.setTypeID(6);
		linkItemDCQZ.setLogoResourceID(R.drawable.icon_dcqz);
		linkItemDCQZ.setTitle("调查取证");
		itemsFee.add(linkItemDCQZ);
		
		PointSourceItem linkItemPQLS = new PointSourceItem();
		linkItemPQLS.setTypeID(5);
		linkItemPQLS.setLogoResourceID(R.drawable.icon_lawyer2);
		linkItemPQLS.setTitle("聘请律师");
		itemsFee.add(linkItemPQLS);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a back press finishes with the exit animation; the event is
		// still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			LawyerService.this.finish();
			LawyerService.this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Maps a constant number to a type ID, e.g. 111809 to 6, then sets the text on the first entry
	 * with that ID, searching the free list before the paid list. Unknown numbers leave nTypeID at
	 * -1 and return; a number whose type ID is in neither list, such as 111801 giving 2, changes
	 * nothing. Returns at once while the free list is empty or not yet built.
	 */
	private void saveRemark(int constPNo, String remark) {
		if (this.itemsSource == null || this.itemsSource.size() < 1) {
			return;
		}
		int nTypeID = -1;
		if (constPNo == 111800) {
			nTypeID = 1;
		}
		else if (constPNo == 111801) {
			nTypeID = 2;
		}
		else if (constPNo == 111802) {
			nTypeID = 3;
		}
		else if (constPNo == 111803) {
			nTypeID = 4;
		}
		else if (constPNo == 111804) {
			nTypeID = 5;
		}
		else if (constPNo == 111809) {
			nTypeID = 6;
		}
		else if (constPNo == 111811) {
			nTypeID = 7;
		}
		else if (constPNo == 111813) {
			nTypeID = 8;
		}
		else if (constPNo == 111815) {
			nTypeID = 9;
		}
		if (nTypeID < 1) {
			return;
		}
		for (PointSourceItem item : itemsSource) {
			if (item.getTypeID() == nTypeID) {
				item.setRemark(remark);
				return;
			}
		}
		for (PointSourceItem item : itemsFee) {
			if (item.getTypeID() == nTypeID) {
				item.setRemark(remark);
				return;
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the typeName and typeID extras from an RC_Ask result to a new AskLawyerMain;
		// other request codes, non-OK results and results without extras are ignored, and a
		// missing typeID reads as 0.
		if (requestCode == RC_Ask && resultCode == Activity.RESULT_OK) {
			bundle = data.getExtras();
			if (bundle != null) {
				String typeName = bundle.getString("typeName");
				int typeID = bundle.getInt("typeID");
				Intent iAsk = new Intent(LawyerService.this, AskLawyerMain.class);
				Bundle b = new Bundle();
				b.putInt("typeID", typeID);
				b.putString("typeName", typeName);
				iAsk.putExtras(b);
				startActivity(iAsk);
			}
		}
	}
}
