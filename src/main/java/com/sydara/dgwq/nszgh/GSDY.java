/*
 * Activity showing a fixed menu of four icon entries; tapping an entry opens DataContent for a
 * content id chosen by that entry's type id. setSourceListData builds itemsSource, which must
 * exist before the IconListAdapter is created over it, and the click handler reads the same list
 * by position. The back button and the back key both finish the activity with the left2right exit
 * animation.
 */
package com.sydara.dgwq.nszgh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.DataContent;
import com.sydara.dgwq.activitys.DataList;
import com.sydara.dgwq.util.IconItem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.wradapter.IconListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GSDY extends Activity{
	private ListView lvList = null;
	private Intent intent;
	private Bundle bundle ;
	private IconListAdapter adapter = null;
	/**
	 * Menu entries in display order. Click positions index straight into this list because no
	 * header rows are added to lvList here.
	 */
	private List<IconItem> itemsSource;
	private Button back;
	private ProgressDialog processDialog;
	private MyApp appState;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nszgh_gsdy);
		TraceSystem.addTrace(this, "");
		
		intent = this.getIntent();
		bundle = intent.getExtras();
		appState = ((MyApp) this.getApplicationContext());
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("数据获取中...");
		
		back = (Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GSDY.this.finish();
				GSDY.this.overridePendingTransition(0, R.anim.left2right);
			}
		});
		back.setVisibility(View.VISIBLE);
		
		lvList = (ListView)findViewById(R.id.lvList);
		
		// Must run before the adapter is built, since the adapter is given itemsSource.
		setSourceListData();
		adapter = new IconListAdapter(this, itemsSource);
		lvList.setAdapter(adapter);
		// Type ids 1 to 4 each map to one fixed content id, and any other type id does nothing.
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                IconItem item = itemsSource.get(pos);
                switch (item.getTypeID()) {
                    case 1:
                        openDataItemContent(538906);
                        break;
                    case 2:
                        openDataItemContent(723853);
                        break;
                    case 3:
                        openDataItemContent(634803);
                        break;
                    case 4:
                        openDataItemContent(376031);
                        break;
                    default:
                        break;
                }
            }
        });
	}

    /**
     * Opens the given content id as type 2001 with the time, the comments and the bottom bar
     * turned off. The new screen slides in with right2left while this one holds.
     */
    private void openDataItemContent(int pno){
        int typeId = 2001;

        Bundle bundle = new Bundle();
        bundle.putInt("id", pno);
        bundle.putInt("dataType", typeId);
        bundle.putBoolean("ShowTime", false);
        bundle.putBoolean("ShowComment",false);
        bundle.putBoolean("ShowBottomBar",false);
        Intent intent = new Intent(GSDY.this, DataContent.class);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.right2left, R.anim.hold);
    }

    private void openDataItemList(int pid,String title){
        intent = new Intent(this,DataList.class);
        Bundle b1 = new Bundle();
        b1.putInt("pid", pid);
        b1.putString("mainTitle", title);
        intent.putExtras(b1);
        startActivity(intent);
        overridePendingTransition(R.anim.right2left, R.anim.hold);

    }

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Builds the four entries with type ids 1 to 4 in the order shown; the type id, not the
	 * position, picks the content that opens.
	 */
	private void setSourceListData() {
		itemsSource = new ArrayList<IconItem>();

        IconItem item = new IconItem();
        item.setTypeID(1);
        item.setLogoResourceID(R.drawable.icon_ask);
        item.setTitle("规定");
        itemsSource.add(item);

        IconItem info2 = new IconItem();
        info2.setTypeID(2);
        info2.setLogoResourceID(R.drawable.icon_dxsh);
        info2.setTitle("流程");
        itemsSource.add(info2);

        IconItem info3 = new IconItem();
        info3.setTypeID(3);
        info3.setLogoResourceID(R.drawable.icon_flies);
        info3.setTitle("表格");
        itemsSource.add(info3);

        IconItem info4 = new IconItem();
        info4.setTypeID(4);
        info4.setLogoResourceID(R.drawable.icon_smzx);
        info4.setTitle("基础数据");
        itemsSource.add(info4);
	}
	
	/**
	 * Only the first press of the back key finishes here, so a held key doesn't repeat the exit;
	 * the event is still passed on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.finish();
			this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

}
