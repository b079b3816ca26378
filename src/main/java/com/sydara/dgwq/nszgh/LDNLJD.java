/*
 * Shows a fixed four-row icon list; tapping a row opens DataContent for a fixed record number
 * under data type 2001, with the time, comment count and bottom bar hidden. setSourceListData
 * fills itemsSource before the IconListAdapter is built on it, and the click handler maps each
 * row's type ID to its record. The Back button and the Back key both finish with the same
 * slide-out animation.
 */
package com.sydara.dgwq.nszgh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.DataContent;
import com.sydara.dgwq.activitys.DataList;
import com.sydara.dgwq.util.IconItem;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.wradapter.IconListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LDNLJD extends Activity {

	private List<IconItem> itemsSource;
	private ToolSystem manTool;  
	private ProgressDialog processDialog;  
	private MyApp appState;  
	private Button back;
	private ListView lvList = null;  
	private IconListAdapter adapter = null;
	//传入的参数
	private Intent intent;
	private Bundle bundle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nszgh_ldnljd);
		TraceSystem.addTrace(this, "");
		// Fixed at true, so the back button below is always shown.
		boolean ShowTag=true;

		intent=getIntent();
		bundle=intent.getExtras();
		manTool=new ToolSystem() ;
		appState=(MyApp)this.getApplicationContext();  
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("\u6570\u636e\u83b7\u53d6\u4e2d...");
		back=(Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LDNLJD.this.finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		back.setVisibility(ShowTag?View.VISIBLE:View.GONE);
		lvList=(ListView) findViewById(R.id.lvList);
		// Must run before the adapter is created, because the adapter is handed this list.
		setSourceListData();
		adapter = new IconListAdapter(LDNLJD.this, itemsSource);
		lvList.setAdapter(adapter);

		lvList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// pos indexes the same list the adapter shows, so row order is the order set in
				// setSourceListData.
				IconItem item = itemsSource.get(pos);

				// Dispatches by type ID, not by position, so reordering rows keeps each row's
				// target; IDs 1 to 4 each open one fixed record.
				switch (item.getTypeID()) {
				case 1:
					openDataItemContent(549433);
					break;
				case 2:
					openDataItemContent(938263);
					break;
				case 3:
					openDataItemContent(464798);
					break;
				case 4:
					openDataItemContent(684912);
					break;
				}
			}
		});


	}

	/** 打开资料信息内容 PNo
	 **/
	private void openDataItemContent(int pno){
		// Every record opens as type 2001; this local bundle is separate from the bundle field
		// that holds the launch extras.
		int typeId=2001;
		Bundle bundle = new Bundle();
		bundle.putInt("id",pno);
		bundle.putInt("dataType",typeId);
		bundle.putBoolean("ShowTime",false);//不显示时间
		bundle.putBoolean("ShowComment",false);//不显示评论列表数目
		bundle.putBoolean("ShowBottomBar",false);//不显示底部导航事件
		Intent intent=new Intent(this,DataContent.class); 

		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left,R.anim.hold);
	}
	/** 打开资料信息列表 PNo
	 **/
	private void openDataItemList(int pid,String title){
		// Replaces the intent field, which until then holds the launching intent.
		intent=new Intent(this,DataList.class);
		Bundle b=new Bundle();
		b.putInt("pid", pid);
		b.putString("mainTitle", title);
		intent.putExtras(b);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left,R.anim.hold);
	} 
	@Override
	protected void onResume() {

		super.onResume();
	}


	private  void setSourceListData() {
		// Rows appear in insertion order with type IDs 1 to 4, and item is reassigned to a new
		// object each time, so every row is a distinct object.
		itemsSource = new ArrayList<IconItem>();
		IconItem item = new IconItem();
		item.setTypeID(1);
		item.setLogoResourceID(R.drawable.icon_ask);
		item.setTitle("\u8bf4\u660e");  
		itemsSource.add(item);


		item = new IconItem();
		item.setTypeID(2);
		item.setLogoResourceID(R.drawable.icon_dxsh);
		item.setTitle("\u6d41\u7a0b");  
		itemsSource.add(item);

		item = new IconItem();
		item.setTypeID(3);
		item.setLogoResourceID(R.drawable.icon_flies);
		item.setTitle("\u8868\u683c");  
		itemsSource.add(item);

		item = new IconItem();
		item.setTypeID(4);
		item.setLogoResourceID(R.drawable.icon_smzx);
		item.setTitle("\u9274\u5b9a\u673a\u6784");  
		itemsSource.add(item);

	}

	/**
	 * 控制键值.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first Back press finishes with the slide-out animation, and the event still goes to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
