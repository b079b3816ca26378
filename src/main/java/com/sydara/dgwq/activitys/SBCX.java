/*
 * Lets the user pick a province and city, shows only the input rows that the per-area query config
 * asks for, and runs a remote query on a worker thread whose outcome comes back to the UI through
 * a Handler. onCreate starts run_loadData, which fills all_areas and config and posts
 * MSG_BindArea. The handler then calls BindArea, whose spinner listeners call SetControl to lay
 * out the fields and, if the area needs it, fetch a check-code image. The compute button checks
 * the input, starts run_result and records the query in the "WorkerRight" preferences. Fields such
 * as num, cardno, pwd, checkcode, result and mSessionUID are shared between the UI thread and the
 * worker threads.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.AreaData;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.QueryConfigItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveHistoryThread;
import com.sydara.dgwq.util.SocialSecuritySystem;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SBCX extends Activity {
	private LinearLayout llResult,llTitle;
	private PublicSystem manPub;//常用系统
	private ToolSystem toolSystem;
	private SocialSecuritySystem manSS;//社保系统
	private MyApp appState;
	private SharedPreferences sharePre;
	private Intent intent;
	private List<AreaData> provinces;
	private List<AreaData> cities;
	private List<String> provices_str;
	private List<String> cities_str;
	private List<AreaData> all_areas;
	private Spinner province;
	private Spinner city;
	private EditText etNum;
	private EditText etCardNo;//shbxka
	private EditText etPwd;//shbxpwd
	private EditText etCheckCode;
	private LinearLayout llcardno;//shbxka
	private LinearLayout llSBNum1;//shbx
	private LinearLayout llPwd;//shbxpwd
	private LinearLayout llCheckCode;//验证码
	private TextView tvcardno;//shbxka
	private TextView tvSBNum1;//shbx
	private TextView tvPwd;//shbxpwd
	private List<QueryConfigItem> config;
	/**
	 * These hold the values run_result sends. The compute click or a history link sets them before
	 * the thread starts, and a field whose row is hidden is reset to "".
	 */
	private String num = "",cardno="",pwd="";
	private String checkcode = "";//验证码
	private Button back,compute,clear_history;
	private TextView tv_result,history;
	/**
	 * run_result writes this on a worker thread just before it sends MSG_RESULT, and the handler
	 * reads it on the main thread.
	 */
	private String result;
	private Bundle bundle;
	private static final int MSG_RESULT = 1;
	private static final int MSG_Error =- 1;
	private static final int MSG_BindArea = 2;
	private static final int MSG_GetCheckCodeSucc = 3;
    private static final int MSG_GetCheckCodeFail = 4;
	/**
	 * Together with data type 300, this keys the area list XML that SaveHistoryThread stores and
	 * getHistory reads back.
	 */
	private static final int dataID = 0;
	private LinearLayout llAsk;
	private final int RC_Ask = 2;
	/**
	 * This is set true only after SetControl finds a config item for the selected area, so the
	 * compute button refuses any area that has no config.
	 */
	private boolean canQuery = false;
	private ProgressDialog progressDialog;
	private ImageView imgCheckCode;//验证码
	private TextView txtRefreshCheckCode;//刷新
	/**
	 * Toggled by tapping llSaveFlag; it decides whether a query's inputs and the history list are
	 * persisted.
	 */
	private boolean mSaveFlag = true;
	private ImageView imgSaveFlag;
	private LinearLayout llSaveFlag;
	private ScrollView scroll;
    /**
     * The same value goes with both the check-code download and the query, so a query carries the
     * uid of the most recent image request. run_getCheckCode replaces it each time it runs.
     */
    private long mSessionUID = System.currentTimeMillis();

	/**
	 * The Handler is created during activity construction on the main thread, so every case below
	 * can touch views directly.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
		        case MSG_Error:
		        	tv_result.setText("");
		        	Toast.makeText(SBCX.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		        	break;
		        case MSG_RESULT:
		        	if(result!=null&&result.length()>=1)
		        	{
			        	// Line breaks are turned into <br /> first because Html.fromHtml treats
			        	// raw newlines as spaces. For example, "a\r\nb" becomes "a<br />b" and
			        	// then plain "a\nb" after toString drops the markup.
			        	Util.ShowResult(SBCX.this, Html.fromHtml(result.
		        				replace("\r\n", "<br />").replace("\r", "<br />").replace("\n", "<br />")).toString());
		        	}
		        	else
		        	{
		        		Toast.makeText(SBCX.this, "查询返回空结果，请确认输入信息无误。", Toast.LENGTH_SHORT).show();
		        		tv_result.setText("");
		        	}
		            break;
		        case MSG_BindArea:
		        	// The area saved with the last query wins, then AREA_ID. A 0 lets BindArea
		        	// fall back to an IP-based lookup.
		        	int areaID = sharePre.getInt("SB_Area", 0);
		        	if(areaID<1) areaID = sharePre.getInt("AREA_ID", 0);
		    		BindArea(areaID);
		            break;
		        case MSG_GetCheckCodeSucc:
		        	Bitmap bmp = (Bitmap)msg.obj;
		        	imgCheckCode.setImageBitmap(bmp);
		        	break;
		        case MSG_GetCheckCodeFail:
                    Toast.makeText(SBCX.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
		        	break;
		        default:
		            break;
			}
			// This runs for every message, including the check-code ones, so any reply from a
			// worker closes the progress dialog.
			progressDialog.dismiss();

        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题 必须放到下一句的前面
		setContentView(R.layout.sbcx);
        TraceSystem.addTrace(this, "");
        
        llResult = (LinearLayout)findViewById(R.id.llResult);
        llTitle = (LinearLayout)findViewById(R.id.llTitle);
        // It needs llResult and llTitle, so it must come after the two findViewById calls above.
        setScreenView();
        
        toolSystem = new ToolSystem();
        manSS = new SocialSecuritySystem();
        manPub = new PublicSystem();
        appState = (MyApp) getApplicationContext();
        sharePre = getSharedPreferences("WorkerRight",MODE_PRIVATE);
        
        etNum = (EditText)findViewById(R.id.num);
        etCardNo = (EditText)findViewById(R.id.cardno);//shbxkahm
        etPwd = (EditText)findViewById(R.id.etPwd);//shbxpwd
        etCheckCode = (EditText)findViewById(R.id.etCheckCode);//验证码
        
        tvcardno = (TextView)findViewById(R.id.tvcardno);//shbxka
        tvSBNum1 = (TextView)findViewById(R.id.tvSBNum1);//shbxhm
        tvPwd = (TextView)findViewById(R.id.tvPwd);//shbxpwd
        llcardno = (LinearLayout)findViewById(R.id.llcardno);//身份证号码
        llSBNum1 = (LinearLayout)findViewById(R.id.llSBNum1);//社保号
        llPwd = (LinearLayout)findViewById(R.id.llPwd);//密码
        txtRefreshCheckCode = (TextView) findViewById(R.id.txtRefreshCheckCode); //验证码刷新
        back = (Button) findViewById(R.id.back);
        compute = (Button)findViewById(R.id.incometax_compute);
        tv_result = (TextView)findViewById(R.id.tax_compute_result);
        history = (TextView)findViewById(R.id.history);
        province = (Spinner)findViewById(R.id.province);
        city = (Spinner)findViewById(R.id.city);
        scroll = (ScrollView) findViewById(R.id.scroll);
        llSaveFlag = (LinearLayout) findViewById(R.id.llSaveFlag);//保存信息
        imgSaveFlag = (ImageView) findViewById(R.id.imgSaveFlag); //保存信息
        imgCheckCode = (ImageView) findViewById(R.id.imgCheckCode);  //验证码图片
        llCheckCode = (LinearLayout) findViewById(R.id.llCheckCode);//验证码DIV
        tvcardno.clearFocus();
        refreshSaveFlagImage();
        llSaveFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSaveFlag = !mSaveFlag;
                refreshSaveFlagImage();
            }
        });
        
        txtRefreshCheckCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCheckCode();
            }
        });
        
        back=(Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				SBCX.this.finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});
        llAsk = (LinearLayout) findViewById(R.id.llAsk);//出现问题
        llAsk.setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v) 
    			{
				intent = new Intent(SBCX.this,AskLawyerMain.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
    			}});
        
        // The dialog stays up until run_loadData posts either MSG_BindArea or MSG_Error.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("数据获取中...");
        progressDialog.show();
        
        Thread thread = new Thread(run_loadData);
        thread.start();
        
        init();
        clear_history = (Button)findViewById(R.id.clear_history);
        clear_history.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the history string is blanked; the saved card number, number, password and
				// area are kept.
				SharedPreferences.Editor sharedataEdit = getSharedPreferences("WorkerRight",MODE_PRIVATE).edit();
				sharedataEdit.putString("Social_Security_Query_History", "");
				sharedataEdit.commit();
				history.setText("");
				clear_history.setVisibility(View.GONE);
				
			}
		});
	}
    
	/**
	 * All four optional rows are hidden and canQuery is cleared first, so an area with no matching
	 * config leaves nothing to fill in. Titles and flags are "||"-separated, with index 0 for the
	 * card row, 1 for the number row and 2 for the password row. For example, flags "1||0||1" show
	 * the card and password rows only. A missing flag entry leaves its row hidden, and a missing
	 * title keeps the label's previous text.
	 */
	private void SetControl()
	{
		canQuery = false;
		llcardno.setVisibility(View.GONE);
		llSBNum1.setVisibility(View.GONE);
		llPwd.setVisibility(View.GONE);
    	llCheckCode.setVisibility(View.GONE);
		int areaID = getSelectAreaID();
		if(areaID<1) return;
		QueryConfigItem qci = null;
		for(int index=0;index<config.size();index++)
		{
			if(config.get(index).getAreaID()==areaID)
			{
				qci = config.get(index);
				break;
			}
		}
		//shbxcfg
		if(qci!=null)
		{
			String[] titles = qci.getControlTitles().split("\\|\\|");//split里面不能直接用||
			String[] flags = qci.getControlVisibleFlag().split("\\|\\|");//control_staties控制的不是开关，而是显示与否
			if(titles.length>0)//cbs可见与输入同在
				tvcardno.setText(titles[0]+"：");
			if(titles.length>1)
				tvSBNum1.setText(titles[1]+"：");
			if(titles.length>2)
				tvPwd.setText(titles[2]+"：");
			if(flags.length>0)
			{
				// Only the string "1", in any case, makes a row visible; any other value hides it.
				llcardno.setVisibility(flags[0].equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
				if(llcardno.getVisibility()==View.VISIBLE)
				{
					llcardno.requestFocus();//shbxkahm
				}
			}
			if(flags.length>1)
				llSBNum1.setVisibility(flags[1].equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
			if(flags.length>2)
				llPwd.setVisibility(flags[2].equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
			
			//检查验证码标识是否显示
			if(qci.getCheckCodeFlag().equalsIgnoreCase("1"))
			{
				llCheckCode.setVisibility(View.VISIBLE);
				// The image is fetched again on every area change, which also starts a new
				// mSessionUID.
				getCheckCode();
			}
			else
			{
				llCheckCode.setVisibility(View.GONE);
			}
			canQuery=true;
			SetSaveInfo();
		}
	}
	
	/**
	 * Each call starts its own thread; the reply arrives through MSG_GetCheckCodeSucc or
	 * MSG_GetCheckCodeFail.
	 */
	private void getCheckCode() {
		Thread thread = new Thread(run_getCheckCode);
		thread.start();
	}
	/**
	 * This tests each EditText's own visibility flag, while SetControl toggles only the parent
	 * rows. The saved values are therefore written whenever the layout leaves the fields
	 * themselves visible.
	 */
	private void SetSaveInfo()
	{
		if(etCardNo.getVisibility()==View.VISIBLE)
			etCardNo.setText(sharePre.getString("SB_CardNo", ""));
		if(etNum.getVisibility()==View.VISIBLE)
			etNum.setText(sharePre.getString("SB_Num", ""));
		if(etPwd.getVisibility()==View.VISIBLE)
			etPwd.setText(sharePre.getString("SB_Password", ""));
	}
	/**
	 * The history string is a list of HTML anchors. Each URLSpan is swapped for a MyURLSpan, so
	 * tapping an entry reruns that query instead of opening a link.
	 */
	private void SetHistory()
	{
		String queryList = sharePre.getString("Social_Security_Query_History", "");
		if(queryList.length()<1)
		{
			history.setText(queryList);
			clear_history.setVisibility(View.GONE);
		}
		else
		{
			history.setText(Html.fromHtml("查询历史：\n"+queryList));
			history.setMovementMethod(LinkMovementMethod.getInstance()); 
	        CharSequence text = history.getText(); 
	        if (text instanceof Spannable) { 
	            int end = text.length(); 
	            Spannable sp = (Spannable) history.getText(); 
	            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class); 
	            // The builder copies the text together with its spans, which is why clearSpans
	            // comes next, leaving only the MyURLSpan objects added in the loop.
	            SpannableStringBuilder style = new SpannableStringBuilder(text); 
	            style.clearSpans();//should clear old spans 
	            for(URLSpan url : urls){ 
	                MyURLSpan myURLSpan = new MyURLSpan(url.getURL()); 
	                style.setSpan(myURLSpan, sp.getSpanStart(url), 
	                        sp.getSpanEnd(url), 
	                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
	            }
	            history.setText(style);
	            clear_history.setVisibility(View.VISIBLE);
	        }
		}
		
	}
    /**
     * A link's href has the form written by the compute click: the visible card value, the visible
     * number value, then the area id, joined by "_". For example, "123_456_35" selects area 35,
     * fills the card field with "123" and the number field with "456", then runs the query.
     */
    private class MyURLSpan extends ClickableSpan { 
        private String mUrl; 
        MyURLSpan(String url) { 
            mUrl = url; 
        } 
        @Override 
        public void onClick(View widget) { 
        	String[] aValue = mUrl.split("_");
        	if(aValue==null||aValue.length<1)  return;
        	// The last part is always the area id. A non-numeric or non-positive id makes the tap
        	// do nothing.
        	String s = aValue[aValue.length-1];
        	int areaID =0;
        	try{
        		areaID = Integer.parseInt(s);
        		if(areaID<1) return;
        	}
        	catch(Exception ex){return;}
        	
        	// SetControl is called directly so row visibility is settled before the fields are
        	// filled below. The spinner listeners only fire later, after layout.
        	BindArea(areaID);
        	SetControl();//重新设置输入控件
        	int nValueIndex = 0;
        	// The bound of length-1 keeps the final part, the area id, from being used as a field
        	// value.
        	if(llcardno.getVisibility()==View.VISIBLE&&nValueIndex<aValue.length-1)
        	{
        		etCardNo.setText(aValue[nValueIndex]);
        		cardno = aValue[nValueIndex];
        		nValueIndex++;
        	}
        	if(llSBNum1.getVisibility()==View.VISIBLE&&nValueIndex<aValue.length-1)
        	{
        		etNum.setText(aValue[nValueIndex]);
        		num = aValue[nValueIndex];
        		nValueIndex++;
        	}
			// pwd and checkcode are not touched here, so the query sends whatever the last compute
			// click left in them.
			progressDialog.show();
			Thread thread = new Thread(run_result);
			thread.start();
        } 
    } 
	//事件控制
	private void init(){
		compute.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) 
			{
				// Both spinners are empty only when the area list never loaded.
				if(province.getCount()<1&&city.getCount()<1)
				{
					Toast.makeText(SBCX.this, "查询失败，请确定能上网后重试", Toast.LENGTH_SHORT).show();
					return;
				}
				if(canQuery==false)
				{
					Toast.makeText(SBCX.this, "很抱歉，目前还不能查询此地区的社保。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String str_CardNo = etCardNo.getText().toString();
        		if(llcardno.getVisibility()==View.VISIBLE)
        		{
        			if(str_CardNo==null) str_CardNo="";
        			cardno = str_CardNo;	
        		}
        		else
        		{
        			cardno="";
        		}
				// The identity-number format check runs only when the row's label contains 身份证 (ID
				// card).
				if(llcardno.getVisibility()==View.VISIBLE&&str_CardNo.length()<1)
				{
					Toast.makeText(SBCX.this, "必须输入"+tvcardno.getText().toString().replace("：", "")+"。", Toast.LENGTH_SHORT).show();
					return;
				}
				else if(llcardno.getVisibility()==View.VISIBLE&&
						tvcardno.getText().toString().indexOf("身份证")>-1&&
						PublicSystem.IsCardNo(str_CardNo)==false)
				{
					Toast.makeText(SBCX.this, getText(R.string.msg_cardno_error), Toast.LENGTH_SHORT).show();
					return;
				}
				
				String str_Num = etNum.getText().toString();
        		if(llSBNum1.getVisibility()==View.VISIBLE)
        		{
        			if(str_Num==null) str_Num="";
        			num = str_Num;	
        		}
        		else
        		{
        			num="";
        		}
				if(llSBNum1.getVisibility()==View.VISIBLE&&str_Num.length()<1)
				{
					Toast.makeText(SBCX.this, "必须输入"+tvSBNum1.getText().toString().replace("：", "")+"。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String str_Pwd = etPwd.getText().toString();
				String pwdTitle = tvPwd.getText().toString();
        		if(llPwd.getVisibility()==View.VISIBLE)
        		{
        			if(str_Pwd==null) str_Pwd="";
        			pwd = str_Pwd;	
        		}
        		else
        		{
        			pwd="";
        		}
				// A password may be left empty when its label contains 空. The error text drops
				// everything from the first "(" onward, so a label "Pwd(opt)：" gives the message
				// text "Pwd".
				if(llPwd.getVisibility()==View.VISIBLE&&str_Pwd.length()<1&&pwdTitle.indexOf("空")<0)
				{
					int pos = pwdTitle.indexOf("(");
					if(pos>0) pwdTitle = pwdTitle.substring(0,pos);
					Toast.makeText(SBCX.this, "必须输入"+pwdTitle.replace("：", "")+"。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				//验证验证码
				checkcode = "";
				if(llCheckCode.getVisibility()==View.VISIBLE)
				{
					checkcode = etCheckCode.getText().toString();
					if(checkcode.length()<1)
					{
						Toast.makeText(SBCX.this, "必须输入验证码", Toast.LENGTH_SHORT).show();
						etCheckCode.requestFocus();
						return;
					}
				}
				int areaID = getSelectAreaID();
				
				if(areaID<1)
				{
					Toast.makeText(SBCX.this, "必须选择社保所在地区。", Toast.LENGTH_SHORT).show();
				}
				else//开始查询
				{
					// The thread reads the shared fields already set above, not the preferences
					// written below, so it does not matter that the commit comes afterward.
					progressDialog.show();
					Thread thread = new Thread(run_result);
					thread.start();
					String queryList = sharePre.getString("Social_Security_Query_History", "");
					String strValue = "";
					if(llcardno.getVisibility()==View.VISIBLE)
						strValue += str_CardNo+"_";
					if(llSBNum1.getVisibility()==View.VISIBLE)
						strValue += str_Num+"_";
					strValue += areaID;
					// An entry such as card "A", number "B" and area 35 becomes an anchor with the
					// text "A_B_35". Any earlier copy is removed, so a repeated query moves to the
					// front instead of being listed twice.
					String thisQuery = "<a href=\""+strValue+"\">"+strValue+"</a> \n";
					if(queryList.indexOf(thisQuery)>-1)
						queryList = queryList.replace(thisQuery, "");
					queryList = thisQuery + queryList;
					SharedPreferences.Editor sharedataEdit = getSharedPreferences("WorkerRight",MODE_PRIVATE).edit();
					// When saving is off, the inputs are blanked and SB_Area is reset to 0, but
					// the history key is left as it was.
					if(mSaveFlag)
					{
						sharedataEdit.putString("SB_CardNo", etCardNo.getText().toString());//shbxkahm
						sharedataEdit.putString("SB_Num", etNum.getText().toString());
						sharedataEdit.putString("SB_Password", etPwd.getText().toString());//shbxpwd
						sharedataEdit.putInt("SB_Area", areaID);
						sharedataEdit.putString("Social_Security_Query_History", queryList);
					}
					else
					{
						sharedataEdit.putString("SB_CardNo", "");//shbxkahm
						sharedataEdit.putString("SB_Num", "");
						sharedataEdit.putString("SB_Password", "");//shbxpwd
						sharedataEdit.putInt("SB_Area", 0);
					}
					sharedataEdit.commit();
				}
			}});
	}
	

	
	private int getSelectAreaID()//取得选中的地区ID，用市/县、地区、省来取， 没有的返回0
	{
		int areaID = 0;
		// ArrayAdapter item ids equal positions, so the selected id can be used as an index into
		// cities or provinces. When nothing is selected, the id is INVALID_ROW_ID, which is
		// negative. If the chosen province has no cities, the province's own id is returned.
		if(province.getSelectedItemId()>-1&&cities.size()>0&&city.getSelectedItemId()>-1)
			areaID = cities.get((int) city.getSelectedItemId()).getId();
		else if(province.getSelectedItemId()>-1&&cities.size()<1)
			areaID = provinces.get((int) province.getSelectedItemId()).getId();
		return areaID;
	}
	
	/**
	 * Areas come from the app-wide cache. If that is empty, they come from the network, whose XML
	 * is also saved locally, or else from the local copy. The query config is also cached on
	 * MyApp, so later visits skip the network. Any exception sends MSG_Error, and BindArea is then
	 * never called.
	 */
	private Runnable run_loadData = new Runnable(){
		@Override
		public void run() {
			try {
				if(appState.getAreas()==null)//先从网上拿，如果没有就从本机记录中拿
				{
					ResultData result = toolSystem.getAreaList();
					if(result.isSucc()){
						all_areas = (List<AreaData>) result.getData();
						appState.setAreas(all_areas);
						
						// The raw XML is saved on its own thread under the same dataID and type
						// 300 that getHistory reads back.
						SaveHistoryThread tSave = new SaveHistoryThread(SBCX.this, dataID, 300, result.getXml());
					    tSave.start();
					}
					else
					{
						all_areas = getHistory(dataID,300);
						appState.setAreas(all_areas);
					}
				}
				else
				{
					all_areas = appState.getAreas();
				}
				//shbxcfg
				if(appState.getSocialSecurityQueryConfig()==null)
				{
					config = manSS.getSocialSecurityQueryConfig();
					appState.setSocialSecurityQueryConfig(config);
				}
				else
				{
					config = appState.getSocialSecurityQueryConfig();
				}
				handler.sendEmptyMessage(MSG_BindArea);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_Error);
			}
		}
	};
	
	/**
	 * This reads the spinner selection from the worker thread. A non-empty password is encrypted
	 * and then Base64-encoded, and an empty one is sent as "". A failed ResultData and an
	 * exception both end in MSG_Error.
	 */
	private Runnable run_result = new Runnable(){
		@Override
		public void run() {
			try
			{
				int areaId = getSelectAreaID();
				String strMPwd = "";
				if(pwd!=null&&pwd.length()>0)//加密
				{
					strMPwd = PublicSystem.encodeBase64(PublicSystem.encrypt(pwd));//密码加密
				}
				ResultData resultData = manSS.querySocialSecurity(areaId,cardno,num,strMPwd,checkcode,mSessionUID,appState.getPNo());
				if(resultData.isSucc()){
					result = resultData.getData().toString();
					handler.sendEmptyMessage(MSG_RESULT);
				}
				else{
					handler.sendEmptyMessage(MSG_Error);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_Error);
			}
	    }
	};
    private Runnable run_getCheckCode = new Runnable(){
        @Override
        public void run() {
            try
            {
                int areaId = getSelectAreaID();
                // A fresh uid is stored in the field before the download, so the next run_result
                // sends the uid that matches the image shown.
                mSessionUID = System.currentTimeMillis();
                long uid = mSessionUID;
                Bitmap bmp = downloadCheckCode(areaId, uid,appState.getPNo());
                if(bmp!=null) {
                    Message msg = new Message();
                    msg.what = MSG_GetCheckCodeSucc;
                    msg.obj = bmp;
                    handler.sendMessage(msg);
                }
                else
                {
                    handler.sendEmptyMessage(MSG_GetCheckCodeFail);
                }
            }
            catch(Exception e)
            {
                // On an exception nothing is posted, so no toast appears and the handler does not
                // run for this attempt.
                e.printStackTrace();
            }
        }
    };
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This re-applies the portrait or landscape backgrounds without recreating the views.
		setScreenView();
	}
    private void setScreenView()
    {
        if(Util.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT)//竖屏=1
        {
        	llResult.setBackgroundResource(R.drawable.set_bg);
        	llTitle.setBackgroundResource(R.drawable.sub_bg_title);
        }
        else
        {
        	llResult.setBackgroundResource(R.drawable.set_bg_land);
        	llTitle.setBackgroundResource(R.drawable.sub_bg_title_land);
        }
    }
	private void BindArea(int areaID)//绑定地区
	{
		// Nothing is bound until the area list has loaded.
		if(all_areas == null||all_areas.size()<1) return;
		if(areaID<1)
		{
			PublicSystem pub = new PublicSystem();
			areaID = pub.getAreaIDByIP();
		}
		provinces = new ArrayList<AreaData>();
		cities = new ArrayList<AreaData>();
		
		// Provinces are the areas whose parent id is 6; the cities are the children of the chosen
		// province. The areaID can be a province, a city or 0. For 0 the first province's cities
		// are shown. For a city, its parent becomes the province. An id that matches neither
		// leaves cities empty and both spinners at position 0.
		provinces = toolSystem.getAreaByPID(6, all_areas);
		int cityID = 0;
		int provinceID = 0;
		if(areaID==0)
		{
			provinceID = 0;
			cityID = 0;
			cities = toolSystem.getAreaByPID(provinces.get(0).getId(), all_areas);
		}
		else
		{
			if(isProvince(areaID,provinces))//areaID是省份
			{
				provinceID = areaID;
				cityID = 0;
				cities = toolSystem.getAreaByPID(provinceID, all_areas);
			}
			else//areaID不是省份，按城市查找
			{
				AreaData cityItem = getAreaData(areaID,all_areas);
				if(cityItem!=null)
				{
					cityID = areaID;
					provinceID = cityItem.getPid();
					cities = toolSystem.getAreaByPID(provinceID, all_areas);//获取当前省份(省/市)下所有市/县
				}
			}
		}

		provices_str = new ArrayList<String>();
		for(int i=0;i<provinces.size();i++)
		{
			provices_str.add(provinces.get(i).getTitle());
		}
		
		cities_str = new ArrayList<String>();
		for(int i=0;i<cities.size();i++)
		{
			cities_str.add(cities.get(i).getTitle());
		}

		// getPosition returns 0 when the id is not found, so an unknown id selects the first
		// entry.
		int provinceSID = getPosition(provinceID, provinces);
		int citySID = 0;
		if(cityID!=0)
		{
			citySID = getPosition(cityID, cities);
		}
		
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,R.layout.spinner_layout,provices_str);
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		province.setAdapter(provinceAdapter);
		
		final ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,R.layout.spinner_layout,cities_str);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		city.setAdapter(cityAdapter);
		
		// The selections are set before the listeners are attached, so the listeners see them when
		// the spinners later report a selection during layout.
		province.setSelection(provinceSID);
		city.setSelection(citySID);
	
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
         @Override
          public void onItemSelected(AdapterView<?> arg0, View arg1,
            int position, long id) {
        	 // The list is refilled in place because cityAdapter holds this same list object.
        	 // Assigning a new list to cities_str would leave the adapter showing stale names.
        	 cities_str.clear();//清空原来的记录
        	 cities = toolSystem.getAreaByPID(provinces.get(position).getId(), all_areas);
        	 
        	 for(int i=0;i<cities.size();i++)
        	 {
        		 cities_str.add(cities.get(i).getTitle());
        	 }
        	 cityAdapter.notifyDataSetChanged();
        	 // The city selection is not reset here, so SetControl reads whatever position the
        	 // city spinner currently holds.
        	 SetControl();//按当前选中的地区设置输入控件
          }
         @Override
          public void onNothingSelected(AdapterView<?> arg0) {
          }
      });
		
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
         @Override
          public void onItemSelected(AdapterView<?> arg0, View arg1,
            int position, long id) {
        	 // Picking a city only relays out the inputs; the province and city lists stay the
        	 // same.
        	 SetControl();
          }
         @Override
          public void onNothingSelected(AdapterView<?> arg0) {
          }
      });
	}
	
	/**
	 * This is a linear scan for a matching id; an empty list returns false.
	 */
	private boolean isProvince(int areaID,List<AreaData> provinceList)
	{
		boolean result = false;
		for(int i=0;i<provinceList.size();i++)
		{
			if(provinceList.get(i).getId()==areaID)
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * This returns the index of the first entry with the id, or 0 when none matches or the list is
	 * empty.
	 */
	private int getPosition(int id,List<AreaData> areaData)
	{
		int result = 0;
		for(int i=0;i<areaData.size();i++)
		{
			if(areaData.get(i).getId()==id)
			{
				result = i;
				break;
			}
		}
		return result;
	}
	/**
	 * This returns the first entry with the id, or null, which BindArea treats as "not a city".
	 */
	private AreaData getAreaData(int areaID,List<AreaData> areaList)
	{
		AreaData result = null;
		for(int i=0;i<areaList.size();i++)
		{
			result = areaList.get(i);
			if(result.getId()==areaID)
			{
				return result;
			}
		}
		return null;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// A repeat count of 0 ignores the auto-repeat from a held key, so the exit animation runs
    	// only once.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            //处理返回事件
        	finish();
        	overridePendingTransition(0, R.anim.left2right);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * This rebuilds the area list from the XML that SaveHistoryThread stored under the same keys.
     */
    private List<AreaData> getHistory(int dataID,int dataType)
    {
    	DatabaseManager db = new DatabaseManager(this);
		String xml = db.getHistoryDataXml(dataID, dataType);
		return toolSystem.readAreaXML(xml);
    }
    
	/**
     * 显示页面时，开启流量监测
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Page-view statistics start here and stop in onPause, so the two calls must stay paired.
        StatService.onResume(this);
    }

    /**
     * 关闭页面时，停止流量监测
     */
    @Override
    protected void onPause(){
        super.onPause();
        StatService.onPause(this);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This acts only on request code RC_Ask with RESULT_OK and a non-null extras bundle. It
		// forwards typeID and typeName to a new AskLawyerMain screen.
		if(requestCode==RC_Ask&&resultCode==RESULT_OK)
		{
			bundle = data.getExtras();
			if(bundle!=null)
			{
				String typeName = bundle.getString("typeName");
				int typeID = bundle.getInt("typeID");
				
				Intent iAsk = new Intent(SBCX.this,AskLawyerMain.class);
            	Bundle b = new Bundle();
            	b.putInt("typeID",typeID);
            	b.putString("typeName", typeName);
            	iAsk.putExtras(b);
            	startActivity(iAsk);
			}
		}

	}

    /**
     * This keeps the checkbox image in step with mSaveFlag. It is called on start and after each
     * toggle.
     */
    private void refreshSaveFlagImage()
    {
        if(mSaveFlag)
        {
            imgSaveFlag.setBackgroundResource(R.drawable.check_selected);
        }
        else
        {
            imgSaveFlag.setBackgroundResource(R.drawable.check_normal);
        }
    }

    //下载验证码图片
    private Bitmap downloadCheckCode(int areaID, long uid,int userPNo){
        // The request carries uid, areaID and userPNo as query parameters, and the response body
        // is decoded straight into a Bitmap. This returns null on a malformed URL or an I/O error,
        // and also when BitmapFactory cannot decode the data.
        try{
            String url = "http://api.service.example/V1/download/SBCheckCode.aspx?uid=" + uid + "&areaid=" + areaID + "&userPNo=" + userPNo;
            return BitmapFactory.decodeStream((InputStream) new URL(url).getContent());
        }catch(MalformedURLException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
        return null;
    }

}
