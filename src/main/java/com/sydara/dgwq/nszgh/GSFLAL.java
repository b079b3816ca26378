/*
 * Builds a two-row icon menu and opens a list screen for the tapped row. setSourceListData fills
 * itemsSource, which both feeds IconListAdapter and is read back by position in the click handler.
 * Each row's type id chooses the activity, and an id with no matching case does nothing. Back,
 * whether the button or the key, finishes with a slide-out animation. Resume and pause are
 * reported to StatService.
 */
package com.sydara.dgwq.nszgh;

import android.app.Activity;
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

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.CaseList;
import com.sydara.dgwq.activitys.CommonLawList;
import com.sydara.dgwq.util.IconItem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.wradapter.IconListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 工伤探视中的“法规案例”菜单：两项，法规打开常用法律，案例打开典型案例。
 */
public class GSFLAL extends Activity {
	/**
	 * Reused for whichever screen was opened last.
	 */
	private Intent intent;
	private Button back;

	private ListView lvList = null;
	private IconListAdapter adapter = null;
	private List<IconItem> itemsSource;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nszgh_gsflal);
		TraceSystem.addTrace(this, "");

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		lvList = (ListView) findViewById(R.id.lvList);
		setSourceListData();
		adapter = new IconListAdapter(this, itemsSource);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes itemsSource directly, the same list the adapter shows.
				IconItem item = itemsSource.get(position);
				// Dispatch goes by type id, as in the sibling menus.
				switch (item.getTypeID()) {
				case 1:// 法规
					intent = new Intent(GSFLAL.this, CommonLawList.class);
					startActivity(intent);
					// Slides the new screen in from the right while this one stays in place.
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					break;
				case 2:// 案例
					intent = new Intent(GSFLAL.this, CaseList.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right2left, R.anim.hold);
					break;
				}
			}
		});
	}

	/**
	 * Type ids must match the cases in the item click switch.
	 */
	private void setSourceListData() {
		itemsSource = new ArrayList<IconItem>();
		IconItem item = new IconItem();

		item.setTypeID(1);
		item.setLogoResourceID(R.drawable.icon_flies);
		item.setTitle("法规");
		itemsSource.add(item);

		// A fresh IconItem per row; reusing the first would put the same object in both rows.
		item = new IconItem();
		item.setTypeID(2);
		item.setLogoResourceID(R.drawable.icon_dxsh);
		item.setTitle("案例");
		itemsSource.add(item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause in onPause.
		StatService.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
