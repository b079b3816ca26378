/*
 * Runs a lookup by ID card number plus a second number that is either a social-security number or
 * an account number, in an area picked from province and city spinners. onCreate shows a progress
 * dialog and starts run_getAreaData, whose MSG_BindArea message makes the handler fill the
 * spinners with BindArea. The compute button and tapped history links start run_result on a worker
 * thread, which posts MSG_RESULT or MSG_Error back. Every message the handler receives ends by
 * dismissing the shared dialog. The "WorkerRight" preferences keep the last inputs, the chosen
 * area and a query history stored as HTML anchors.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.AreaData;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

import java.util.ArrayList;
import java.util.List;

// 住房公积金查询
public class ZFGJJ extends Activity
{
	private Intent intent;
	private Button search, set, back, compute, clear_history;
	private TextView tv_result, history, tvNumTitle;
	private EditText etNum, etCardNo;// 编号，身份证号
	private Spinner province, city;// 省、市
	private Bundle bundle;
	private ToolSystem toolSystem;
	private PublicSystem manPub;
	/**
	 * all_areas is the full area list. provinces and cities hold exactly what the two spinners
	 * show, in the same order, because getSelectAreaID uses a spinner's selected item id as an
	 * index into them.
	 */
	private List<AreaData> all_areas, provinces, cities;
	private List<String> provices_str, cities_str;
	/**
	 * num, cardno and numType are set on the UI thread and read by run_result on a worker thread;
	 * result is written by the worker and read by the handler.
	 */
	private String num, cardno, result;
	private ProgressDialog d;
	private SharedPreferences sharePre;
	private RadioButton rbSB, rbZH;
	private CheckBox chkSave;
	private LinearLayout llResult, llTitle;
	private ScrollView scroll;
	private RadioGroup rgNumType;
	private String numType, numTypeName;
	/**
	 * These codes form the third segment of each history link and are passed to queryZFGJJ; the
	 * GJJ_NumType preference uses 1 and 2 instead.
	 */
	private final static String NumType_SB = "0";// 社保号
	private final static String NumType_ZH = "1";// 账号

	private final static int MSG_RESULT = 1, MSG_BindArea = 2, MSG_Error = 3;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zfgjj);
		TraceSystem.addTrace(this, "");
		llResult = (LinearLayout) findViewById(R.id.llResult);
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		chkSave = (CheckBox) findViewById(R.id.chkSave);
		// setScreenView sets backgrounds on llResult and llTitle, so both must be looked up first.
		setScreenView();

		toolSystem = new ToolSystem();
		manPub = new PublicSystem();
		sharePre = getSharedPreferences("WorkerRight", MODE_PRIVATE);

		etNum = (EditText) findViewById(R.id.num);
		etCardNo = (EditText) findViewById(R.id.cardno);
		scroll = (ScrollView) findViewById(R.id.scroll);
		compute = (Button) findViewById(R.id.incometax_compute);
		tv_result = (TextView) findViewById(R.id.tax_compute_result);
		history = (TextView) findViewById(R.id.history);
		tvNumTitle = (TextView) findViewById(R.id.tvNumTitle);

		province = (Spinner) findViewById(R.id.province);
		city = (Spinner) findViewById(R.id.city);

		rgNumType = (RadioGroup) findViewById(R.id.rgNumType);
		rbSB = (RadioButton) findViewById(R.id.rbSB);
		rbZH = (RadioButton) findViewById(R.id.rbZH);

		// Starts on social-security number; SetSaveInfo may switch to account afterwards.
		rbSB.setChecked(true);
		tvNumTitle.setText(getString(R.string.zfgjj_query_sbh) + ":");
		rbSB.setText(R.string.zfgjj_query_sbh);
		rbZH.setText(R.string.zfgjj_query_zh);
		numType = NumType_SB;
		numTypeName = getString(R.string.zfgjj_query_sbh);

		// Needs etCardNo, etNum and both radio buttons already found.
		SetSaveInfo();

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				ZFGJJ.this.overridePendingTransition(0, R.anim.left2right);
			}
		});

		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				intent = new Intent(ZFGJJ.this, Search.class);
				ZFGJJ.this.startActivity(intent);
				ZFGJJ.this.overridePendingTransition(R.anim.right2left,
						R.anim.hold);
			}
		});
		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				intent = new Intent(ZFGJJ.this, Set.class);
				ZFGJJ.this.startActivity(intent);
				ZFGJJ.this.overridePendingTransition(R.anim.right2left,
						R.anim.hold);
			}
		});

		// Stays up until the handler processes MSG_BindArea.
		d = new ProgressDialog(ZFGJJ.this);
		d.setMessage("数据获取中...");
		d.show();

		// 读取市区数据
		Thread thread = new Thread(run_getAreaData);
		thread.start();

		init();
		clear_history = (Button) findViewById(R.id.clear_history);
		// SetHistory sets clear_history's visibility, so the button must be found first.
		SetHistory();
		clear_history.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SharedPreferences.Editor sharedataEdit = getSharedPreferences(
						"WorkerRight", MODE_PRIVATE).edit();
				// An empty string is what SetHistory treats as no history.
				sharedataEdit.putString("ZFGJJ_Query_History", "");
				sharedataEdit.commit();
				history.setText("");
				clear_history.setVisibility(View.GONE);
			}
		});

		rgNumType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{

					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						if (checkedId == R.id.rbSB)
						{
							numType = NumType_SB;
							numTypeName = getString(R.string.zfgjj_query_sbh);
							tvNumTitle.setText(numTypeName + ":");
						} else
						{
							numType = NumType_ZH;
							numTypeName = getString(R.string.zfgjj_query_zh);
							tvNumTitle.setText(numTypeName + ":");
						}
					}

				});
	}

	/**
	 * 查询历史
	 */
	private void SetHistory()
	{
		// The stored value is a run of anchors such as <a href="X_Y_0">X_Y_0</a> followed by a
		// space, newest first.
		String strHistory = sharePre.getString("ZFGJJ_Query_History", "");
		if (strHistory.length() < 1)
		{
			history.setText(strHistory);
			clear_history.setVisibility(View.GONE);
		} else
		{
			// Html.fromHtml turns each anchor into a URLSpan whose href is the cardno_num_numType
			// string.
			history.setText(Html.fromHtml("查询历史：" + strHistory));
			history.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence text = history.getText();
			if (text instanceof Spannable)
			{
				int end = text.length();
				Spannable sp = (Spannable) history.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				// The text is copied and its spans removed, so each href then gets a MyURLSpan
				// over the same range. Tapping refills the form instead of opening the href as a
				// link.
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();

				for (URLSpan url : urls)
				{
					MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				history.setText(style);
				clear_history.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * 自定义Span,拦截点击事件
	 */
	private class MyURLSpan extends ClickableSpan
	{

		private String mUrl;

		MyURLSpan(String url)
		{
			mUrl = url;
		}

		@Override
		public void onClick(View widget)
		{
			// An href "X_Y_1" splits into card number X, number Y and type 1, which selects the
			// account radio button.
			String[] aValue = mUrl.split("_");
			if (aValue.length > 1)
			{
				etCardNo.setText(aValue[0]);
				cardno = aValue[0];
				etNum.setText(aValue[1]);
				num = aValue[1];
				numType = aValue[2];
				if (numType.equals(NumType_SB))
				{
					rbSB.setChecked(true);
				} else
				{
					rbZH.setChecked(true);
				}
			}
			// The area comes from the current spinner selection, because history links do not
			// store it.
			d.show();
			Thread thread = new Thread(run_result);
			thread.start();
		}

	}

	private void init()
	{
		compute.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Checks run in order: number, card number, area. The first empty one shows a
				// toast and stops the query.
				num = etNum.getText().toString();
				if (num.length() < 1)
				{
					Toast.makeText(ZFGJJ.this,
							"必须输入" + numTypeName + "。", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				cardno = etCardNo.getText().toString();
				if (cardno.length() < 1)
				{
					Toast.makeText(ZFGJJ.this, "必须输入身份证号。",
							Toast.LENGTH_SHORT).show();
					return;
				}

				int areaID = 0;
				areaID = getSelectAreaID();
				// getSelectAreaID returns 0 when nothing is selected.
				if (areaID < 1)
				{
					Toast.makeText(ZFGJJ.this, "必须选择住房公积金所在地区。",
							Toast.LENGTH_SHORT).show();
					return;
				}
				d.show();
				// The worker reads num and cardno, which were set just above.
				Thread thread = new Thread(run_result);
				thread.start();

				String strHistory = sharePre.getString("ZFGJJ_Query_History","");
				String strValue = cardno + "_" + num + "_" + numType;
				String strItem = "<a href=\"" + strValue + "\">" + strValue + "</a> ";
				// An identical entry is removed before being prepended, so a repeated query moves
				// to the front instead of appearing twice.
				if (strHistory.indexOf(strItem) > -1)
				{
					strHistory = strHistory.replace(strItem, "");
				}
				strHistory = strItem + strHistory;
				SharedPreferences.Editor sharedataEdit = getSharedPreferences("WorkerRight", MODE_PRIVATE).edit();
				// History is written only while chkSave is checked. When it is unchecked, the
				// saved inputs are blanked but the stored history is left as it was.
				if (chkSave.isChecked())
				{
					
					sharedataEdit.putString("GJJ_CardNo", etCardNo.getText().toString());
					sharedataEdit.putString("GJJ_Num", etNum.getText().toString());
					// SetSaveInfo reads 2 as account and any other value as social security.
					sharedataEdit.putInt("GJJ_NumType", rbSB.isChecked() ? 1: 2);
					sharedataEdit.putInt("GJJ_Area", areaID);
					sharedataEdit.putString("ZFGJJ_Query_History", strHistory);
				} else
				{
					sharedataEdit.putString("GJJ_CardNo", "");
					sharedataEdit.putString("GJJ_Num", "");
					sharedataEdit.putInt("GJJ_NumType", 0);
					sharedataEdit.putInt("GJJ_Area", 0);
				}
				sharedataEdit.commit();
			}
		});
	}

	/**
	 * For an ArrayAdapter the item id equals the position. The city is used when both spinners
	 * have a selection, and the province when only it does. A spinner with no selection reports a
	 * negative id; when the province has none, 0 is returned.
	 */
	private int getSelectAreaID(){
		int areaID = 0;
		if (province.getSelectedItemId() > -1
				&& city.getSelectedItemId() > -1)
		{
			areaID = cities.get((int) city.getSelectedItemId()).getId();
		} else if (province.getSelectedItemId() > -1
				&& city.getSelectedItemId() < 0)
		{
			areaID = provinces.get((int) province.getSelectedItemId()).getId();
		}
		return areaID;
	}
	
	Runnable run_result = new Runnable()
	{
		public void run()
		{
			try
			{
				// This reads the spinner selections from the worker thread.
				int areaID = getSelectAreaID();
				ResultData resultData = toolSystem.queryZFGJJ(areaID, cardno, num,numType);
				if (resultData.isSucc())
				{
					// result is set before the message is sent, so the handler sees it.
					result = resultData.getData().toString();
					handler.sendEmptyMessage(MSG_RESULT);
				} else
				{
					handler.sendEmptyMessage(MSG_Error);
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	// 获取城市区数据
	Runnable run_getAreaData = new Runnable()
	{
		public void run()
		{
			try
			{
				// The area list is cached on the application object, so later visits skip loading.
				MyApp appState = ((MyApp) getApplicationContext());
				if (appState.getAreas() == null)
				{
					// A successful download is cached as XML under id 0 and type 300 by
					// SaveHistoryThread. A failed one falls back to the XML stored under that same
					// key.
					ResultData result = toolSystem.getAreaList();
					if (result.isSucc())
					{
						all_areas = (List<AreaData>) result.getData();
						appState.setAreas(all_areas);
						SaveHistoryThread tSave = new SaveHistoryThread(
								ZFGJJ.this, 0, 300, result.getXml());
						tSave.start();
					} else
					{
						all_areas = getHistory(0, 300);
						appState.setAreas(all_areas);
					}
				} else
				{
					all_areas = appState.getAreas();
				}
				// Sent from either branch, so the spinners are bound once areas are available.
				handler.sendEmptyMessage(MSG_BindArea);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_RESULT:
				if (result == null || result.length() < 1)
				{
					Toast.makeText(ZFGJJ.this, "查询返回空结果，请重试",
							Toast.LENGTH_SHORT).show();
					tv_result.setText("");
				} else
				{
					// CRLF line breaks are reduced to LF before display.
					Util.ShowResult(ZFGJJ.this,
							result.replace("\r\n", "\n"));
				}
				break;
			case MSG_BindArea:
				BindArea();
				break;
			case MSG_Error:
				tv_result.setText("");
				Toast.makeText(ZFGJJ.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;
			}
			d.dismiss();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Backgrounds are reapplied when the orientation changes.
		setScreenView();
	}

	private void setScreenView()
	{
		if (Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT)
		{
			llResult.setBackgroundResource(R.drawable.set_bg);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title);
		} else
		{
			llResult.setBackgroundResource(R.drawable.set_bg_land);
			llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
		}
	}

	/**
	 * Nothing is bound when no areas are loaded, and the dialog is dismissed by the handler as
	 * usual.
	 */
	private void BindArea()
	{
		if (all_areas == null || all_areas.size() < 1)
		{
			return;
		}
		int areaID = 0;
		// The area comes from the first nonzero source: the saved lookup area, then the general
		// AREA_ID preference, then an IP-based lookup.
		areaID = sharePre.getInt("GJJ_Area", 0);// 公积金区域
		if (areaID < 1)// 默认城市区域
		{
			areaID = sharePre.getInt("AREA_ID", 0);
		}
		if (areaID < 1)
		{
			PublicSystem pub = new PublicSystem();
			areaID = pub.getAreaIDByIP();
		}

		int province_id = 0;
		int city_id = 0;
		provinces = new ArrayList<AreaData>();
		cities = new ArrayList<AreaData>();

		// 绑定省
		provinces = toolSystem.getAreaByPID(6, all_areas);

		if (areaID == 0)// 绑定第一个省
		{
			cities = toolSystem.getAreaByPID(provinces.get(0).getId(),
					all_areas);
		} else
		{
			// A province id lists that province's cities. Otherwise the id is treated as a city,
			// and its pid becomes the province, e.g. city 120 with pid 15 selects province 15 and
			// then city 120.
			if (isProvince(areaID, provinces))
			{
				province_id = areaID;
				cities = toolSystem.getAreaByPID(province_id, all_areas);
			} else
			{
				AreaData cityItem = getAreaData(areaID, all_areas);
				// An unknown id leaves province_id at 0 and cities empty, so the first province is
				// selected.
				if (cityItem != null)
				{
					city_id = areaID;
					province_id = cityItem.getPid();
					cities = toolSystem.getAreaByPID(province_id, all_areas);
				}
			}

		}

		provices_str = new ArrayList<String>();
		cities_str = new ArrayList<String>();
		for (int i = 0; i < provinces.size(); i++)
		{
			provices_str.add(provinces.get(i).getTitle());
		}
		for (int j = 0; j < cities.size(); j++)
		{
			cities_str.add(cities.get(j).getTitle());
		}

		// getPosition falls back to index 0 when the id is not in the list.
		int sp_province_select = getPosition(province_id, provinces);// 默认选择省
		int sp_city_select = 0;
		if (city_id != 0)
		{
			sp_city_select = getPosition(city_id, cities);
		}

		final ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_layout, provices_str);
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		province.setAdapter(provinceAdapter);

		final ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_layout, cities_str);
		cityAdapter
				.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		city.setAdapter(cityAdapter);

		province.setSelection(sp_province_select);
		city.setSelection(sp_city_select);

		// cities_str is cleared and refilled in place because cityAdapter holds that same list
		// object. cities is replaced so getSelectAreaID indexes the new city list.
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				cities_str.clear();
				cities = toolSystem.getAreaByPID(provinces.get(position)
						.getId(), all_areas);
				for (int i = 0; i < cities.size(); i++)
				{
					cities_str.add(cities.get(i).getTitle());
				}
				cityAdapter.notifyDataSetChanged();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

	}

	/**
	 * 判断传过来的id是省ID
	 */
	private boolean isProvince(int id, List<AreaData> areaList)
	{
		// Linear scan comparing ids; true on the first match.
		for (int i = 0; i < areaList.size(); i++)
		{
			if (areaList.get(i).getId() == id)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取省或市的索引
	 * 
	 * @return 默认是0,index
	 */
	private int getPosition(int id, List<AreaData> areaData)
	{
		// Returns the index of the first matching id, or 0 when there is none.
		int sp_province_select = 0;
		for (int i = 0; i < areaData.size(); i++)
		{
			if (areaData.get(i).getId() == id)
			{
				sp_province_select = i;
				break;
			}
		}
		return sp_province_select;
	}

	private AreaData getAreaData(int id, List<AreaData> areaList)
	{
		// Returns the first area with the given id, or null when absent.
		for (int i = 0; i < areaList.size(); i++)
		{
			AreaData item = areaList.get(i);
			if (item.getId() == id)
			{
				return item;
			}
		}
		return null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press with no key repeat finishes the screen with the slide
		// animation; the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
			ZFGJJ.this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 城市区数据
	 */
	private List<AreaData> getHistory(int id, int type)
	{
		// Reads the stored area XML for this id and type from the database and parses it into
		// AreaData items.
		DatabaseManager db = new DatabaseManager(this);
		String xml = db.getHistoryDataXml(id, type);
		return toolSystem.readAreaXML(xml);
	}

	private void SetSaveInfo()
	{
		etCardNo.setText(sharePre.getString("GJJ_CardNo", ""));
		etNum.setText(sharePre.getString("GJJ_Num", ""));
		// Anything other than 2, including the 0 written when saving is off, restores
		// social-security mode.
		if (sharePre.getInt("GJJ_NumType", 0) == 2)
		{
			numType = NumType_ZH;
			rbZH.setChecked(true);
		} else
		{
			numType = NumType_SB;
			rbSB.setChecked(true);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The analytics onResume and onPause calls are made in matching pairs across the
		// lifecycle.
		StatService.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
}
