/*
 * Shows a location in a WebView by loading a map page whose query string carries the latitude,
 * longitude and address taken from the launching intent's extras. If either coordinate is missing
 * or empty, it shows a toast and loads nothing. An optional "Title" extra replaces the header
 * text.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

public class AddressMap extends Activity {
	private Intent intent;
	private Bundle bundle;
	private Button back;
	private TextView main_title;
	private WebView wvMap;
	private String Latitude="";//纬度
	private String Longitude="";//经度
	private String Address="";//地址
	private String Title="";//标题
	private ProgressDialog processDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_map);
		
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");
		
		wvMap=(WebView)findViewById(R.id.wvMap);
		// The map page is loaded in the WebView and needs JavaScript to render.
		wvMap.getSettings().setJavaScriptEnabled(true);
		
		back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
		main_title = (TextView) findViewById(R.id.main_title);
		intent = this.getIntent();
		bundle=intent.getExtras();
		TraceSystem.addTrace(this, "");
		// Without extras, the fields keep their "" defaults, so the coordinate check below shows
		// the toast.
		if(bundle!=null){
			Latitude=bundle.getString("Latitude");
			Longitude=bundle.getString("Longitude");
			Address=bundle.getString("Address");
			Title=bundle.getString("Title");
			// Title is set to "" when absent so that the later Title.length() call cannot hit a
			// null.
			if(Title==null)
				Title="";
		}
		// Both coordinates must be non-null and non-empty, and the address alone is not enough to
		// load the map.
		if(Latitude==null || Latitude.length()<1 || Longitude==null|| Longitude.length()<1){
			Toast.makeText(this, "没有地址信息可显示", Toast.LENGTH_LONG).show();
		}else{
			// Only the address is encoded, using the gb2312 charset. The coordinates are inserted
			// into the URL unchanged.
			String url=String.format("http://www.mapguide.example/account/map.aspx?Latitude=%s&Longitude=%s&Address=%s", 
					Latitude, Longitude, Util.encode(Address, "gb2312"));
			wvMap.loadUrl(url);
		}
		// With an empty title, the header keeps the text from the layout.
		if(Title.length()>0)
			main_title.setText(Title);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
	
	
}
