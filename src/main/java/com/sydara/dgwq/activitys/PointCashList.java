/*
 * Lists payment options for topping up points. setSourceListData builds a fixed list of four
 * PointSourceItem entries, each with a type ID from 1 to 4, a logo and a title, and
 * PointSourceListAdapter shows them in lvList. Tapping any entry only shows a toast. The back
 * button and the hardware back key close the screen with a slide-out animation, search opens
 * Search, and onResume and onPause report the screen to StatService.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.util.PointSourceItem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.wradapter.PointSourceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PointCashList extends Activity {
	private Button back, search;
	private Intent intent;
	
	private ListView lvList=null;
	private PointSourceListAdapter adapter=null;
	private List<PointSourceItem> itemsSource;//数据源
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.point_cash_list);
		TraceSystem.addTrace(this, "");
		
		
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PointCashList.this.finish();
				overridePendingTransition(0,R.anim.left2right);
			}
		});

		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(PointCashList.this, Search.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		
		lvList=(ListView)findViewById(R.id.lvList);
		// Must run before the adapter is built, because the adapter is given itemsSource and would
		// otherwise receive null.
		setSourceListData();
		adapter=new PointSourceListAdapter(PointCashList.this,itemsSource);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int pos, long arg3) {
				Toast.makeText(PointCashList.this, "还没有开通此业务", Toast.LENGTH_SHORT).show();
				// pos indexes itemsSource directly, which works because the adapter was built from
				// this same list and lvList gets no header rows here.
				PointSourceItem item=itemsSource.get(pos);
				item.getTypeID();
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
		
		StatService.onResume(this);
	}
	
	
	
	private void setSourceListData(){
		itemsSource=new ArrayList<PointSourceItem>();
		
		// item is reassigned to a new object before each entry, so the four list entries do not
		// share one PointSourceItem.
		PointSourceItem item=new PointSourceItem();
		item.setTypeID(1);
		item.setLogoResourceID(R.drawable.icon_wechat);
		item.setTitle("微信快捷支付");
		item.setRemark("微信快捷支付");
		itemsSource.add(item);
		
		item=new PointSourceItem();
		item.setTypeID(2);
		item.setLogoResourceID(R.drawable.icon_alipay);
		item.setTitle("支付宝快捷支付");
		item.setRemark("支付宝快捷支付");
		itemsSource.add(item);
		
		item=new PointSourceItem();
		item.setTypeID(3);
		item.setLogoResourceID(R.drawable.icon_card1);
		item.setTitle("信用卡快捷支付");
		item.setRemark("信用卡快捷支付");
		itemsSource.add(item);
		
		item=new PointSourceItem();
		item.setTypeID(4);
		item.setLogoResourceID(R.drawable.icon_card2);
		item.setTitle("储蓄卡快捷支付");
		item.setRemark("储蓄卡快捷支付");
		itemsSource.add(item);
		
	}
	
	/**
	 * Only the first press of back (repeat count 0) finishes with the slide animation; the event
	 * is then still passed to the default handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		 if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			PointCashList.this.finish();
	        overridePendingTransition(0,R.anim.left2right);
	    }
	    return super.onKeyDown(keyCode, event);  
	}
	
	protected void onPause() {
		
		super.onPause();
		StatService.onPause(this);
	}
}
