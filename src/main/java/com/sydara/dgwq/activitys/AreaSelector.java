/*
 * Shows a city picker: a list of cities grouped by letter headers, with an alphabet bar for
 * jumping, a text box for searching, and an item click that returns the chosen city to the caller.
 * City data comes from a list cached on the application object. If that list is empty, it is
 * fetched on a worker thread through ToolSystem, with data stored from an earlier fetch as the
 * fallback. Either path posts Msg_BindData to the main-thread handler. The handler decorates the
 * working list `citys` with headers and extra entries and then builds the adapter. The listeners,
 * the search and the adapter all read and change that same `citys` field. The application cache
 * keeps only plain copies.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.controls.LetterFilter;
import com.sydara.dgwq.listener.OnLetterFilterListener;
import com.sydara.dgwq.util.AreaData;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveHistoryThread;
import com.sydara.dgwq.util.ToolSystem;

import java.util.ArrayList;
import java.util.List;

public class AreaSelector extends Activity{
	/**
	 * The field has the same name as its type, so the calls in this class go to this instance.
	 */
	private LetterFilter LetterFilter;
	private ListView listView;
	private LayoutInflater inflate;
	private MyAdapter adapter;
	private ToolSystem tool=new ToolSystem();
	/**
	 * This is the working list the adapter shows. After binding it holds header texts and
	 * prepended hot and location entries, so it is never stored back to the application cache.
	 */
	private List<AreaData> citys;
	private final int Msg_BindData=10;
	private final int Msg_Error=-1;
	private MyApp appState;
	private ProgressDialog processDialog;
	private final String MoreCityText="更多城市";
	private EditText edtKeys;
	private Button btnDel;
	/**
	 * AreaData letters are compared against these in this order to mark the first city of each
	 * letter.
	 */
	private String[] letterArr={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.area_selector);
		appState = ((MyApp)getApplicationContext());
		processDialog =new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");
		LetterFilter =(LetterFilter)findViewById(R.id.letterfilter);
		listView=(ListView)findViewById(R.id.listview);
		
		btnDel = (Button)findViewById(R.id.btnDel);
		edtKeys = (EditText)findViewById(R.id.edtKeys);
		// Returning false leaves every key event to the EditText's default handling.
		edtKeys.setOnKeyListener(new OnKeyListener(){
            @Override
            public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
                     
                  return false;
            }          	
        });
		
		edtKeys.addTextChangedListener(new TextWatcher(){
		  public void afterTextChanged(Editable theText){
          //文本发生变化后响应函数
			  String keys = edtKeys.getText().toString().trim();
			  // A non-empty trimmed text hides the alphabet bar and filters in place. Empty text
			  // rebinds from a fresh copy so AddItems can add its headers again.
			  if(keys.length()>0){
				  btnDel.setVisibility(View.VISIBLE);
				  LetterFilter.setVisibility(View.GONE);
				  searchCity(keys);  
			  }else{
				  btnDel.setVisibility(View.INVISIBLE);
				  LetterFilter.setVisibility(View.VISIBLE);
				  citys=copyCityList(appState.getCitys());
				  handler.sendEmptyMessage(Msg_BindData);
			  }	  
          }
	      public void beforeTextChanged(CharSequence s,int start,int count,int after){
	     	  //文本发生变化前响应函数
	      }
	      public void onTextChanged(CharSequence s, int start, int before, int count){
	     	 //文本发生变化时的响应函数
	      }
	});
		
		btnDel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged with an empty string, which restores
				// the full list.
				edtKeys.setText("");
				btnDel.setVisibility(View.INVISIBLE);
			}
			
		});
		
		// The dialog is dismissed by the handler on both bind and error. The cached path also goes
		// through the handler, so binding runs after onCreate returns.
		processDialog.show();
		if(appState.getCitys()!=null&&appState.getCitys().size()>=1){
			citys =copyCityList(appState.getCitys());
			handler.sendEmptyMessage(Msg_BindData);
		}else{
		    loadAreaData();
		}
		// Listeners are attached before data is bound. Each one reads the `citys` field when its
		// event fires.
		bindEvent();
	}
	
	/**
	 * 搜索城市
	 */
	private void searchCity(String keys){
		// Results are written into the existing citys list in place, then the current adapter is
		// refreshed; nothing is done until a bind has created the adapter and cities are loaded.
		// Copies carry no head text or hot/location entries.
		List<AreaData> lAll = appState.getCitys();
		if(lAll==null||adapter==null) return;
		citys.clear();
		AreaData newArea;
		for(AreaData city:lAll){		
			// A match is either the keys inside the title, or the upper-cased keys inside the
			// letter, so typing "b" matches cities whose letter is "B".
			if(city.getTitle().indexOf(keys)>-1||city.getLetter().indexOf(keys.toUpperCase())>-1){
				newArea = copyCity(city);
				citys.add(newArea);
			}		
		}
		if(citys.size()>0){
			citys.get(0).setHeadText("搜索结果");
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 对象拷贝
	 */
	private AreaData copyCity(AreaData city){
		// Only id, letter and title are copied, which leaves head text as a new AreaData has it.
		AreaData newArea = new AreaData();
		newArea.setId(city.getId());
		newArea.setLetter(city.getLetter());
		newArea.setTitle(city.getTitle());
		return newArea;
	}
	
	private void bindEvent(){
		LetterFilter.setOnLetterfilterListener(new OnLetterFilterListener(){
			@Override
			public void start() {
							
			}

			@Override
			public void end() {
				
			}

			@Override
			public void letterChanged(String letter) {
				// This is a linear, case-sensitive scan for the first entry whose letter equals
				// the picked letter. If nothing matches, the list does not move.
				int index =-1;
				for(int i=0;i<citys.size();i++){
					AreaData city = citys.get(i);
					String firstChar = city.getLetter();
					if(firstChar.equals(letter)){
						index=i;
						break;
					}
			 	}	
				if(index!=-1){
				   listView.setSelection(index);
				}
			}		
		});
		listView.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScroll(AbsListView paramAbsListView,
					int firstVisibleItem, int paramInt2, int paramInt3) {
				//当前所在第一条信息
				if(citys.size()-1>=firstVisibleItem){
			        AreaData city= citys.get(firstVisibleItem);
			        String firstChar = city.getLetter();
			        firstChar=firstChar.toUpperCase();
			        LetterFilter.setCurrent(firstChar);
				}       
			}
			@Override
			public void onScrollStateChanged(AbsListView paramAbsListView,
					int paramInt) {			
			}	
		});
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// On a valid row the caller receives "AreaID" and "AreaName" extras with
				// RESULT_OK, and the picker closes.
				if(pos<citys.size()){
				   AreaData city =  citys.get(pos);
				   Bundle b=new Bundle();
				   b.putInt("AreaID", city.getId());
				   b.putString("AreaName", city.getTitle());
				   Intent intent =new Intent();
				   intent.putExtras(b);
				   setResult(Activity.RESULT_OK,intent);
				   finish();
				}				
			}		
		});
	}
	
	private void loadAreaData(){
		// An empty list is set first so that listeners firing before the fetch completes see an
		// empty list instead of null.
		citys = new ArrayList<AreaData>();
		Thread t=new Thread(run_GetData);
		t.start();
	}
	
	Runnable run_GetData=new Runnable(){
		@Override
		public void run() {
			// This runs on the worker thread and assigns `citys` from there. Binding still happens
			// on the main thread through the handler.
			ResultData data = tool.getAreaGroupList();
			if(data.isSucc()){
				citys=(ArrayList<AreaData>)data.getData();
				appState.setCitys(copyCityList(citys));
				// The raw response is saved under keys 0 and 301, the same keys getHistoryCity
				// reads back when a later fetch fails.
				SaveHistoryThread tSave =new SaveHistoryThread(AreaSelector.this, 0, 301, data.getXml());
				tSave.start();
				handler.sendEmptyMessage(Msg_BindData);
			}else{
				// Fallback order: fresh data first, then stored history, and a network-error toast
				// only when both are empty.
				List<AreaData> history=getHistoryCity();
				if(history!=null&&history.size()>0){
					citys=history;
					appState.setCitys(copyCityList(citys));
					handler.sendEmptyMessage(Msg_BindData);
				}else{
					Message msg=new Message();
					msg.obj=data.getExceptionMessage();
					msg.what=Msg_Error;
				    handler.sendMessage(msg);
				}
			}

		}
	};
	
	/**
	 * 获取历史地区
	 */
	private List<AreaData> getHistoryCity(){
		// Stored data is read under the keys that run_GetData saves with, and parsed by
		// readCityList.
		DatabaseManager db = new DatabaseManager(this);
		String json = db.getHistoryDataXml(0, 301);
		return tool.readCityList(json);
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(Message message){
			switch(message.what){
			case Msg_BindData:
				// AddItems changes `citys` before the adapter is created, so the new adapter sees
				// the headers and the prepended entries.
				AddItems();
				adapter=new MyAdapter();
				listView.setAdapter(adapter);
				LetterFilter.setVisibility(View.VISIBLE);
				processDialog.dismiss();
				break;
			case Msg_Error:
				Toast.makeText(AreaSelector.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
				processDialog.dismiss();
			default:break;
			}
		}
	};
	
	/**
	 * 添加热点城市
	 */
	private void AddItems(){
		// The first city found for each letter gets that letter as its header. For example, with
		// letters A, A, B, the first A row shows "A" and the B row shows "B".
		for(String letter:letterArr){
			for(AreaData city:citys){
				if(city.getLetter().equalsIgnoreCase(letter)){
					city.setHeadText(letter);
					break;
				}
			}
		}
		String hotText="热门";//最热
		List<AreaData> lHot = new ArrayList<AreaData>();
		// getAreaByName returns a new object, so relabelling its letter leaves the original city
		// entry unchanged.
		AreaData hot1 = getAreaByName("深圳");
		if(hot1!=null){
		    hot1.setLetter(hotText);
		    lHot.add(hot1);
		}
		
		AreaData hot2 = getAreaByName("广州");
		if(hot2!=null){
		    hot2.setLetter(hotText);
		    lHot.add(hot2);
		}
		
		AreaData hot3 = getAreaByName("北京");
		if(hot3!=null){
		   hot3.setLetter(hotText);
		   lHot.add(hot3);
		}
		
		AreaData hot4 = getAreaByName("上海");
		if(hot4!=null){
		   hot4.setLetter(hotText);
		   lHot.add(hot4);
		}
		
		if(lHot.size()>0){
			lHot.get(0).setHeadText("热门城市");
		}
		// Hot entries go in front in the order they were found, and only the first one carries the
		// section header.
		citys.addAll(0, lHot);
		
		String locationCity=appState.getLocationCity().trim();
		if(locationCity.length()>0){
		   // A trailing "市" is dropped only when the name is longer than two characters. A
		   // three-character name becomes two, while a two-character name stays as it is.
		   if(locationCity.endsWith("市")&&locationCity.length()>2)	locationCity=locationCity.substring(0, locationCity.length()-1);
		   AreaData loc = getAreaByName(locationCity);
		   if(loc!=null){
		     loc.setLetter("定位");
		     loc.setHeadText("GPS定位城市");
			 // This goes in at index 0, ahead of the hot entries.
			 citys.add(0,loc);
		   }
		}
	}
	
	private List<AreaData> copyCityList(List<AreaData> areas){
		 // Null or empty input gives a new empty list, never null.
		 List<AreaData>  result =new ArrayList<AreaData>();
		 if(areas!=null&&areas.size()>0){
			 for(AreaData city:areas){
				 AreaData newArea=copyCity(city);
				 result.add(newArea);
			 }
		 }
		 return result;
	}
	
	private AreaData getAreaByName(String name){
		AreaData result = null;
		// This is a prefix match that returns the first hit as a fresh object with only id and
		// title set, or null if nothing matches.
		for(AreaData area:citys){
		   String title=area.getTitle();
		   if(title.startsWith(name)){
			 result=new AreaData();
			 result.setId(area.getId());
			 result.setTitle(area.getTitle());
			 break;
		   }
		}
		return result;
	}
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return citys.size();
		}

		@Override
		public Object getItem(int paramInt) {
			return null;
		}
		@Override
		public long getItemId(int paramInt) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inflater is fetched lazily on the first getView call.
			if (inflate == null) {
				inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			AreaData city = citys.get(position);
			View v=inflate.inflate(R.layout.area_item_view, null);
			TextView head=(TextView)v.findViewById(R.id.head);
			LinearLayout llHead =(LinearLayout)v.findViewById(R.id.llHead);
			TextView name=(TextView)v.findViewById(R.id.name);
			name.setText(city.getTitle());
			// The header row is shown only for entries whose head text is not blank.
			if(city.getHeadText().trim().length()>0){
			   llHead.setVisibility(View.VISIBLE);
			   head.setText(city.getHeadText());
			}else{
			   llHead.setVisibility(View.GONE);
			}		
			return v;
		}
	}
}
