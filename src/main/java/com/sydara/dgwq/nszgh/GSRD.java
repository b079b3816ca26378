/*
 * Shows a fixed four-entry icon menu and opens a content screen for the tapped entry. onCreate
 * fills itemsSource through setSourceListData and only then wraps it in an IconListAdapter. The
 * click listener reads that same list by position, so a row's position and its item always match.
 * Each entry's type ID selects a content id for openDataItemContent, which starts DataContent with
 * fixed display flags. The back button and the back key both finish the screen with a
 * left-to-right exit animation.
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

public class GSRD extends Activity {
	private Bundle bundle;
	private Intent intent;
	private Button back;
	private MyApp appState;

	private ListView lvList = null;
	private IconListAdapter adapter = null;
	/**
	 * Backing list shared by the adapter and the click listener; the clicked row's position
	 * indexes straight into it.
	 */
	private List<IconItem> itemsSource;

	private ProgressDialog processDialog;

	private ToolSystem manTool;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must be requested before setContentView, since Android rejects window features once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nszgh_gsrd);
		TraceSystem.addTrace(this, "");

		// ************* 数据处理使用对象 **********//
		intent = getIntent();
		bundle = intent.getExtras();
		manTool = new ToolSystem();

		appState = ((MyApp) getApplicationContext());

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish comes first, then overridePendingTransition with 0 for the screen beneath
				// and the left-to-right slide for this one as it closes.
				finish();
				overridePendingTransition(0,
						R.anim.left2right);
			}
		});
		if (true)
			back.setVisibility(View.VISIBLE);
		else
			back.setVisibility(View.GONE);

		lvList = (ListView) findViewById(R.id.lvList);
		// Has to run before the adapter is built, because the adapter receives itemsSource and the
		// listener reads from it by position.
		setSourceListData();
		adapter = new IconListAdapter(this, itemsSource);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				IconItem item = itemsSource.get(position);
				// Type IDs 1 to 4 come from setSourceListData; any other ID matches no case, and
				// the tap does nothing. For example, tapping the third row reads type ID 3 and
				// opens content 222562.
				switch (item.getTypeID()) {
				case 1:// 说明
					openDataItemContent(669459);
					break;
				case 2:// 流程
					openDataItemContent(950630);
					break;
				case 3:// 表格
					openDataItemContent(222562);
					break;
				case 4:// 认定机构
					openDataItemContent(239539);
					break;
				}
			}
		});

	}

	private void openDataItemList(int pid, String mainTitle) {
		intent = new Intent(this, DataList.class);
		Bundle bundle = new Bundle();
		bundle.putInt("pid", pid);
		bundle.putString("mainTitle", mainTitle);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	/**
	 * Starts DataContent for one item id, always with dataType 2001 and with the time, comments
	 * and bottom bar turned off; the new screen slides in from the right while this one holds
	 * still.
	 */
	private void openDataItemContent(int pno) {
		Bundle params = new Bundle();
		params.putInt("id", pno);
		params.putInt("dataType", 2001);
		params.putBoolean("ShowTime", false);
		params.putBoolean("ShowComment", false);
		params.putBoolean("ShowBottomBar", false);
		Intent intent = new Intent(this, DataContent.class);
		intent.putExtras(params);
		startActivity(intent);
		overridePendingTransition(R.anim.right2left, R.anim.hold);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds four items with type IDs 1 to 4 in display order. Each add uses a fresh IconItem, so
	 * no two entries share one object.
	 */
	private void setSourceListData() {
		itemsSource = new ArrayList<IconItem>();
		IconItem item = new IconItem();

		item.setTypeID(1);
		item.setLogoResourceID(R.drawable.icon_ask);
		item.setTitle("说明");
		itemsSource.add(item);

		item = new IconItem();
		item.setTypeID(2);
		item.setLogoResourceID(R.drawable.icon_dxsh);
		item.setTitle("流程");
		itemsSource.add(item);

		item = new IconItem();
		item.setTypeID(3);
		item.setLogoResourceID(R.drawable.icon_flies);
		item.setTitle("表格");
		itemsSource.add(item);

		item = new IconItem();
		item.setTypeID(4);
		item.setLogoResourceID(R.drawable.icon_smzx);
		item.setTitle("认定机构");
		itemsSource.add(item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event finishes the screen with the exit animation, not
		// auto-repeats; the event is still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0,
					R.anim.left2right);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

}
